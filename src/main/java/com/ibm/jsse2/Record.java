package com.ibm.jsse2;

/*
 * An SSL/TLS record.
 */
interface Record {
}
