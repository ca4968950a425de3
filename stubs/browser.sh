#!/usr/bin/env bash
# Stand-in for the browser that starts SignNet as a native-messaging host: frames one request
# (4-byte little-endian length, then the JSON), starts the host with java -jar, and prints the
# JSON of its framed reply. Usage: browser.sh JAR 'JSON'
set -euo pipefail
len=$(printf %s "$2" | wc -c)
{
    printf "$(printf '\\x%02x' $((len & 255)) $((len >> 8 & 255)) $((len >> 16 & 255)) $((len >> 24 & 255)))"
    printf %s "$2"
} | java -jar "$1" | tail -c +5
echo
