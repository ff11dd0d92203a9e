#!/bin/bash
# Builds the TSCommAPI stand-in and links Debian's libdns_sd as libdnssd. Arguments: version, JDK home.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
g++ -shared -fPIC -pthread -I"$2/include" -I"$2/include/linux" -DTS_VERSION="\"$1\"" \
  -o target/native/libTSCommAPI.so stubs/TSCommAPI.cpp
ln -sf "/usr/lib/$(gcc -dumpmachine)/libdns_sd.so.1" target/native/libdnssd.so
