package enums

// Wraps the given enum constants in a read-only, index-checked list.
fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntryList(entries)
}
