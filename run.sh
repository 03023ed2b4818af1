#!/usr/bin/env bash
# Builds Trireme and starts it in MicroEmulator with its stand-ins: the service
# (standin.ServiceServer on 127.0.0.1:8642), the microphone (a WAV file) and the phone book (a contacts file).
# Usage: ./run.sh [catalog overlay files...]   (TRIREME_MIC, TRIREME_CONTACTS choose the files)
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
java -cp target/classes standin.ServiceServer 8642 stubs/standin/catalog.txt "$@" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dtrireme.mic="${TRIREME_MIC:-stubs/standin/wav/sunrise.wav}" \
	-Dtrireme.contacts="${TRIREME_CONTACTS:-stubs/contacts.txt}" \
	-cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main target/trireme.jad
