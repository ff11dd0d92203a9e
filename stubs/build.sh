#!/bin/bash
# Builds the stand-in of the native library (stubs/TSCommAPI.cpp) and links libdnssd to Debian's libdns_sd.
# Arguments: the project version, the JDK's home.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
g++ -shared -fPIC -pthread -O2 -I"$2/include" -I"$2/include/linux" -DTS_VERSION="\"$1\"" \
  -o target/native/libTSCommAPI.so stubs/TSCommAPI.cpp
ln -sf "/usr/lib/$(gcc -dumpmachine)/libdns_sd.so.1" target/native/libdnssd.so
