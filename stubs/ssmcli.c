/*
 * Stand-in for the vendor's client library libssmcli.so, for tests only. SdfApi loads it and
 * passes its path to the JNI stand-in's init; the device itself is the Java class
 * sdfstub.SdfDevice, so this shared object exports nothing.
 */
