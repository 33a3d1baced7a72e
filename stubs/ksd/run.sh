#!/bin/bash
# Stand-in for a KSD loudspeaker on a serial port, for tries and tests on a machine without one.
# Makes a pseudo-terminal pair with socat (Debian package "socat"): /dev/ttyUSB7, which the program
# finds through jSerialComm, and /tmp/ksd-speaker, on which the stand-in answers. Ctrl+C stops both.
socat pty,raw,echo=0,link=/dev/ttyUSB7 pty,raw,echo=0,link=/tmp/ksd-speaker &
trap "kill $! 2>/dev/null" EXIT
sleep 1
java "$(dirname "$0")/src/main/java/stubs/ksd/KsdSpeakerStandIn.java" /tmp/ksd-speaker
