package com.alrivel.doweing.fragment.group.sector;

import java.util.Comparator;

/**
 * Comparator base for sector items; SectorTracker sorts with its own comparators.
 */
abstract class SectorComparator<Item> implements Comparator<Item> {
}
