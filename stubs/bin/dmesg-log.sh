#!/usr/bin/env bash
# Stand-in for dmesg-log.sh, the panel's firmware script (static/bje/bin/net) that the error log (part 133,
# com.zennotec.cp.impl.sys.errlog.ErrorLog) runs at each start of the program to save the kernel log to the
# error memory, mnt/errormem/dmesg/dmesg.log (the error log keeps that file below 1 MB).
# Plain: it appends a line with the date and the kernel log as dmesg gives it (a note where the kernel log
# cannot be read) to mnt/errormem/dmesg/dmesg.log of the run folder. It exits 1 when the file cannot be written.
# The run folder is the one this script lies in, as <run>/static/bje/bin/net/dmesg-log.sh (the launcher puts it
# there).

log="$(cd "$(dirname "$0")/../../../.." && pwd)/mnt/errormem/dmesg/dmesg.log"
mkdir -p "$(dirname "$log")" || exit 1
{
  echo "---- $(date) ----"
  dmesg 2>/dev/null || echo "(the kernel log cannot be read)"
} >> "$log" || exit 1
