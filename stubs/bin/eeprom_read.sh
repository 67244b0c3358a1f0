#!/usr/bin/env bash
# Stand-in for eeprom_read.sh, the panel's firmware script (static/bje/bin/net) that the error log (part 133,
# com.zennotec.cp.impl.sys.errlog.ErrorLog) runs to read the counters the firmware keeps in the EEPROM: Atmel,
# kernel and mBS agent watchdog resets, power-off resets, fault mBS restarts and OS reboots, OS reboots for too
# many processes, too much CPU and too low memory, mBS timeout restarts. It prints them as ten hex lines.
# Plain: the EEPROM is the file dev/eeprom of the run folder (hex values, one a line: these ten counters, then
# the error level that setwd.sh writes); a value the file does not hold is printed as 0.
# The run folder is the one this script lies in, as <run>/static/bje/bin/net/eeprom_read.sh (the launcher puts
# it there).

eeprom="$(cd "$(dirname "$0")/../../../.." && pwd)/dev/eeprom"
for i in 1 2 3 4 5 6 7 8 9 10; do
  value=""
  if [ -r "$eeprom" ]; then
    value="$(sed -n "${i}p" "$eeprom")"
  fi
  echo "${value:-0}"
done
