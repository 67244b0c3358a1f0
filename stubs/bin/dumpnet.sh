#!/usr/bin/env bash
# Stand-in for the panel firmware's script (system property bje.cp.dumpnet) that part 021
# (com.zennotec.cp.impl.sys.firmware.FirmwareHandlerImpl) runs before it reads the network state from
# tmp/netinfo: a properties file with the panel's IP, NETMASK, GW and MAC, and on a WLAN its CHANNEL and link
# quality WLAN_Q (of 70). Device info, the network settings and the Sonos service show them.
# Plain: it writes the state of this machine's network: the interface of the default route (else the first
# one with an IPv4 address other than lo), as ip(8) and /sys/class/net give it. It exits 1 when the file
# cannot be written.
# The run folder is the one this script lies in, as <run>/static/bje/bin/net/dumpnet.sh (the launcher puts it
# there).

netinfo="$(cd "$(dirname "$0")/../../../.." && pwd)/tmp/netinfo"
mkdir -p "$(dirname "$netinfo")" || exit 1
set -- $(ip -o -4 route show default 2>/dev/null)
gw="$3"
dev="$5"
if [ -z "$dev" ]; then
  dev="$(ip -o -4 addr show 2>/dev/null | awk '$2 != "lo" { print $2; exit }')"
fi
cidr="$(ip -o -4 addr show dev "${dev:-lo}" 2>/dev/null | awk '{ print $4; exit }')"
bits="${cidr#*/}"
mask=""
for i in 1 2 3 4; do
  n=$(( bits >= 8 ? 8 : (bits > 0 ? bits : 0) ))
  bits=$(( bits - n ))
  mask="$mask${mask:+.}$(( 256 - (1 << (8 - n)) ))"
done
{
  echo "IP=${cidr%/*}"
  echo "NETMASK=$mask"
  [ -n "$gw" ] && echo "GW=$gw"
  echo "MAC=$(cat "/sys/class/net/${dev:-lo}/address" 2>/dev/null)"
  quality="$(awk -v d="$dev:" '$1 == d { sub(/\./, "", $3); print $3 }' /proc/net/wireless 2>/dev/null)"
  if [ -n "$quality" ]; then
    echo "WLAN_Q=$quality/70"
    channel="$(iw dev "$dev" info 2>/dev/null | awk '$1 == "channel" { print $2; exit }')"
    [ -n "$channel" ] && echo "CHANNEL=$channel"
  fi
} > "$netinfo" || exit 1
