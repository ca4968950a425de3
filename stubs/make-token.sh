#!/usr/bin/env bash
# Stand-in for the smart card and its vendor library: makes, in the folder DIR, a SoftHSM2 token
# (own softhsm2.conf, user PIN 1234) labelled LABEL that holds an RSA key and its self-signed X.509
# certificate (DIR/LABEL.crt, DER) under one CKA_ID. Called again on the same DIR, it adds a token.
# Off Windows SignNet opens the card library at the stored path as it is, relative to its working
# directory: the link DIR/\CryptoTech\CryptoCard\CCP1164.dll (certType 1, x86_64) points at
# SoftHSM2's library, so run the host in DIR with SOFTHSM2_CONF=DIR/softhsm2.conf.
# Usage: make-token.sh DIR [LABEL]
set -euo pipefail
dir=$(realpath -m "$1")
label=${2:-SignNet}
lib=/usr/lib/softhsm/libsofthsm2.so
export SOFTHSM2_CONF="$dir/softhsm2.conf"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$SOFTHSM2_CONF"
ln -sf "$lib" "$dir/\\CryptoTech\\CryptoCard\\CCP1164.dll"
softhsm2-util --init-token --free --label "$label" --pin 1234 --so-pin 12345678 > /dev/null
openssl req -x509 -newkey rsa:2048 -nodes -subj "/CN=$label" -days 3650 \
    -keyout "$dir/$label.key" -outform DER -out "$dir/$label.crt" 2> /dev/null
softhsm2-util --import "$dir/$label.key" --token "$label" --label "$label" --id 01 --pin 1234 > /dev/null
pkcs11-tool --module "$lib" --token-label "$label" --login --pin 1234 \
    --write-object "$dir/$label.crt" --type cert --id 01 --label "$label" > /dev/null
