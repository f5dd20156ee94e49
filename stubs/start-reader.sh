#!/usr/bin/env bash
# Starts pcscd, which loads the vpcd reader driver, and the card stand-in stubs/Acos3Card.java,
# unless each already runs; returns once the card sits in reader "Virtual PCD 00 01".
set -e
cd "$(dirname "$0")"
log=/tmp/Acos3Card.log
pgrep -x pcscd >/dev/null || pcscd
if ! pgrep -f Acos3Card.java >/dev/null; then
	rm -f $log
	nohup java Acos3Card.java >$log 2>&1 &
fi
# pcscd asks for the ATR once it finds the card in the reader
for i in $(seq 60); do
	grep -q "ATR sent" $log 2>/dev/null && exit 0
	sleep 1
done
echo "The card did not reach its reader; see $log" >&2
exit 1
