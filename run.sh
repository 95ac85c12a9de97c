#!/usr/bin/env bash
# Builds the MIDlet suite, starts the stand-in image server of stubs/ on localhost and
# opens the suite in MicroEmulator's window, its HTTP sent to the stand-in as a proxy.
set -e
cd "$(dirname "$0")"
port=${PORT:-18080}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ImageServer.java "$port" stubs/images &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt)" \
  org.microemu.app.Main target/viewpng.jar
