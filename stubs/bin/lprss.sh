#!/usr/bin/env bash
# Stand-in for lprss.sh, the panel's script that part 137 (phone application container,
# com.zennotec.cp.sys.impl.pac.PhoneApplicationContainerImpl) runs every cp.linphone.rss.timeout seconds to read
# the memory (resident set size) of the running linphonec; the container kills linphonec above cp.linphone.maxRSS.
# It prints the VmRSS line of the process's /proc status, e.g. "VmRSS:	   5124 kB" (the container takes the
# number between the 7th and the last 2 characters), or nothing when no linphonec runs.
# Plain: the linphonec is the process run as linphonec, or the interpreter running a script named linphonec
# (the stand-in).
for pid in $(pgrep -f linphonec); do
  args=$(tr '\0' '\n' < "/proc/$pid/cmdline" 2>/dev/null | head -n 2 | xargs -r -n 1 basename 2>/dev/null)
  if printf '%s\n' "$args" | grep -qx linphonec; then
    grep '^VmRSS:' "/proc/$pid/status"
    break
  fi
done
exit 0
