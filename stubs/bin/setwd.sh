#!/usr/bin/env bash
# Stand-in for setwd.sh, the panel's firmware script (static/bje/bin/net) that the error log (part 133,
# com.zennotec.cp.impl.sys.errlog.ErrorLog) runs at each start of the program to write the new error level to
# the EEPROM.
# Plain: the EEPROM is the file dev/eeprom of the run folder (hex values, one a line: the ten counters that
# eeprom_read.sh reports, then the error level). It sets the error level to 0, the program has come up, and
# keeps the counters (0 where the file holds none). It exits 1 when the EEPROM cannot be written.
# The run folder is the one this script lies in, as <run>/static/bje/bin/net/setwd.sh (the launcher puts it
# there).

eeprom="$(cd "$(dirname "$0")/../../../.." && pwd)/dev/eeprom"
mkdir -p "$(dirname "$eeprom")" || exit 1
counters=""
for i in 1 2 3 4 5 6 7 8 9 10; do
  value=""
  if [ -r "$eeprom" ]; then
    value="$(sed -n "${i}p" "$eeprom")"
  fi
  counters="$counters${value:-0}
"
done
printf '%s0\n' "$counters" > "$eeprom" || exit 1
