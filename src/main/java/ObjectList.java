public final class ObjectList {
	public Entity[] items;
	public int count;

	public ObjectList(byte initialCapacity) {
		// The capacity is fixed at 15; the parameter is not used.
		items = new Entity[15];
	}

	public ObjectList() {
		items = new Entity[50];
	}

	public final void add(Entity item) {
		// The array grows by 10 slots at a time when it is full.
		if (count + 1 > items.length) {
			Entity[] newItems = new Entity[items.length + 10];
			System.arraycopy(items, 0, newItems, 0, count);
			items = null;
			items = newItems;
		}
		items[count++] = item;
	}

	public final void remove(Entity item) {
		// When count is 1 and item is the element stored, the list is emptied at once.
		if (count == 1 && items[0] == item) {
			count = 0;
			return;
		}

		int index = -1;
		int i = count;
		while (i-- != 0) if (items[i] == item) { index = i; break; }

		if (index != -1) {
			// Shift items down
			System.arraycopy(items, index + 1, items, index, count - (index + 1));
			count--;
		}
	}

	public final void clear() {
		count = 0;
	}

	public final boolean contains(Entity item) {
		int i = count;
		while (i-- != 0) if (items[i] == item) return true;
		return false;
	}
}
