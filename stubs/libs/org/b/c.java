package org.b;

import java.util.ArrayList;

/**
 * Stand-in for the NDEF library's message type (the library is not served under these names):
 * the parsed records of a tag, in the order they were read.
 */
public class c extends ArrayList<e> {
}
