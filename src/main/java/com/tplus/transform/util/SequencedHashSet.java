package com.tplus.transform.util;

import java.util.LinkedHashSet;

/**
 * A Set that keeps the order of insertion.
 */
public class SequencedHashSet extends LinkedHashSet {
}
