#!/usr/bin/env bash
# Stand-in for updatevnc.sh, the panel's script that part 140 (remote desktop CP-REMOTE,
# com.zennotec.cp.sys.vnc.impl.VNCControl) runs after it has written the VNC server settings file
# (shell lines START="yes"|"no", PASSWORD="...", CLIENT_TIMEOUT="minutes", VNC_USER="..."). On the panel the
# script starts the x11vnc server with those settings, or stops it.
# Plain: it starts no VNC server (there is no display to share). It reads the settings file and records the
# state the server would be in, in the file <settings file>.state, and prints it:
#   running timeout=<minutes or none> user=<user or none>      or      stopped
# It exits 1 when the settings file cannot be read (the server is then left as it was).
# Usage: updatevnc.sh [SETTINGS_FILE]      (default /etc/sysconfig/x11vnc, the panel's)

conf="${1:-/etc/sysconfig/x11vnc}"
if [ ! -r "$conf" ]; then
  echo "updatevnc: cannot read $conf" >&2
  exit 1
fi

# The value of KEY="value" (the last one) as the shell reads it: the file is sourced, as the panel's script does.
value() {
  ( . "$conf" 2>/dev/null; printf '%s' "${!1}" )
}

if [ "$(value START)" = "yes" ]; then
  timeout="$(value CLIENT_TIMEOUT)"
  user="$(value VNC_USER)"
  state="running timeout=${timeout:-none} user=${user:-none}"
else
  state="stopped"
fi
echo "$state" > "$conf.state"
echo "$state"
