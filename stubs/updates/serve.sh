#!/bin/bash
# Stand-in for the maker's update and newsfeed server, for tries and tests on this machine. Serves this folder
# on http://127.0.0.1:80 (needs root); with "127.0.0.1 updates.example www.vendor.example" in /etc/hosts the
# program reads updates/updates.xml, the update zip and newsfeed/newsfeed.xml (one item dated today) from here.
cd "$(dirname "$0")"
[ -f updates/Torratix-CARMA-4.7.6.zip ] || ./make-zip.sh
mkdir -p newsfeed
cat > newsfeed/newsfeed.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the maker's newsfeed (http://www.vendor.example/newsfeed/newsfeed.xml), written by serve.sh. -->
<newsfeed>
	<item><date>$(date +%Y%m%d)</date><default>Stand-in newsfeed item of $(date +%F).</default><mobile>Stand-in</mobile></item>
</newsfeed>
XML
exec python3 -m http.server 80 --bind 127.0.0.1
