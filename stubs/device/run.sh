#!/bin/bash
# Stand-in for the maker's network audio device, for tries and tests on a machine without one.
# Runs the stand-in and the given command (the program) in a private network namespace whose one
# link is a veth pair on documentation addresses: the stand-in on 198.51.100.1 (vdev), the
# program's end 198.51.100.2 (vapp), multicast routed over the pair; both ends are local, so packets
# from a local source must be accepted (accept_local). Nothing else is reachable.
# usage: stubs/device/run.sh COMMAND...   (after mvn -B verify; from the repository root)
# STANDIN_PORT (tunnel port, default 54321) and STANDIN_MODEL (default DNP) change the stand-in.
cd "$(dirname "$0")/../.."
exec unshare -rn bash -c '
ip link set lo up
ip link add vdev type veth peer name vapp
ip addr add 198.51.100.1/24 dev vdev
ip addr add 198.51.100.2/24 dev vapp
ip link set vdev up
ip link set vapp up
ip route add 239.0.0.0/8 dev vapp
sysctl -qw net.ipv4.conf.all.accept_local=1
java -cp "target/test-classes:target/lib/*" stubs.device.DeviceStandIn 198.51.100.1 ${STANDIN_PORT:-54321} ${STANDIN_MODEL:-DNP} &
trap "kill $! 2>/dev/null" EXIT
sleep 2
"$@"
' run.sh "$@"
