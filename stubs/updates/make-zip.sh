#!/bin/bash
# Builds the zip of the stand-in update server (stand-in for the maker's update server, for tries and tests on
# this machine): updates/Torratix-CARMA-4.7.6.zip holding Torratix-CARMA-4/update-stand-in.txt, the layout
# CarmaUpdater.installUpdate unpacks.
cd "$(dirname "$0")" && rm -f updates/Torratix-CARMA-4.7.6.zip && python3 -m zipfile -c updates/Torratix-CARMA-4.7.6.zip Torratix-CARMA-4
