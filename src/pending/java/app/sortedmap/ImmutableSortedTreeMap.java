/*
 * Sorted map backed by a red-black tree of TreeNode, searched from the root with the stored
 * comparator. removeKey and subMap build a new root and wrap it in a new instance instead of
 * changing this one. Construction goes through TreeBuilder: the keys are sorted, LevelIterable
 * splits their count into levels from the binary digits of count+1, and each level becomes one
 * chain node carrying a perfect all-black subtree. Values are looked up in a map after passing
 * each key through a Strategy.
 */
package app.sortedmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImmutableSortedTreeMap extends SortedMapBase {
    /**
     * Never null: an empty map holds EmptyTreeNode, which every search loop treats as the end of a
     * path.
     */
    private TreeNode root;
    private Comparator comparator;

    public static ImmutableSortedTreeMap fromSortedList(final List keys,
                                                        final Map values,
                                                        final Strategies.Strategy keyMapper,
                                                        final Comparator comparator) {
        // The keys list is sorted in place by fromSorted, so the caller's list is reordered.
        return TreeBuilder.fromSorted(keys, values, keyMapper, comparator);
    }

    public static ImmutableSortedTreeMap fromMap(final Map values, final Comparator comparator) {
        // The key set is copied into a new list so sorting it leaves the map alone; the identity
        // strategy looks values up by the key itself.
        return  TreeBuilder.fromSorted(new ArrayList(values.keySet()), values, Strategies.identity(), comparator);
    }

    /**
     * Plain binary-search descent; returns null when it reaches an empty node, so get cannot tell
     * a missing key from a null value.
     */
    private TreeNode findNode(final Object key) {
        TreeNode node = this.root;
        while (!node.isEmpty()) {
            int result = this.comparator.compare(key, node.getKey());

            if (result < 0) {
                node = node.left();
            } else if (result == 0) {
                return node;
            } else {
                node = node.right();
            }
        }

        return null;
    }

  @Override
  public boolean containsKey(final Object key) {
        return this.findNode(key) != null;
    }

  @Override
  public Object get(final Object key) {
        TreeNode node = this.findNode(key);
        return node != null ? node.getValue() : null;
    }

  @Override
  public Comparator comparator() {
        return this.comparator;
    }

  @Override
  public Iterator descendingIterator() {
        return new TreeIterator(this.root, null, this.comparator, true);
    }

  @Override
  public Object firstKey() {
        return this.root.min().getKey();
    }

  @Override
  public Object lastKey() {
        return this.root.max().getKey();
    }

  /**
   * Gives the greatest key below a present key: the rightmost node of its left subtree if there is
   * one, or else the last ancestor where the walk turned right; returns null for the smallest key.
   */
  @Override
  public Object lowerKey(Object key) {
        TreeNode node = this.root;
        TreeNode predecessor = null;

        while(!node.isEmpty()) {
            int result = this.comparator.compare(key, node.getKey());
            if (result == 0) {
                if (!node.left().isEmpty()) {
                    node = node.left();

                    while(!node.right().isEmpty()) {
                        node = node.right();
                    }

                    return node.getKey();
                } else {
                    return predecessor != null ? predecessor.getKey() : null;
                }
            }

            if (result < 0) {
                node = node.left();
            } else {
                // Turning right means this node's key is smaller than the search key, so it is the
                // best predecessor found so far.
                predecessor = node;
                node = node.right();
            }
        }

        // Only keys already in the map are accepted; any other key throws once the walk reaches an
        // empty node.
        throw new IllegalArgumentException("Couldn't find predecessor key of non-present key: " + key);
    }

  @Override
  public void visit(TreeNode.Visitor visitor) {
        this.root.visit(visitor);
    }

  @Override
  public boolean isEmpty() {
        return this.root.isEmpty();
    }

  @Override
  public Iterator iterator() {
        return new TreeIterator(this.root, null, this.comparator, false);
    }

  @Override
  public SortedMapBase subMap(final Object fromKey, final Object toKey) {
        // copy receives Color.BLACK, so the new map's root is black, as the red-black rules
        // require.
        TreeNode newRoot = this.root.subTree(fromKey, toKey, this.comparator)
                                  .copy(null, null, TreeNode.Color.BLACK, null, null);
        return new ImmutableSortedTreeMap(newRoot, this.comparator);
    }

  @Override
  public Iterator tailIterator(final Object startKey) {
        return new TreeIterator(this.root, startKey, this.comparator, false);
    }

  @Override
  public SortedMapBase removeKey(final Object key) {
        // An absent key returns this same instance, so nothing is allocated and callers can check
        // identity to see that nothing changed.
        if (!this.containsKey(key)) {
            return this;
        } else {
            TreeNode newRoot = this.root.remove(key, this.comparator)
                                      .copy(null, null, TreeNode.Color.BLACK, null, null);
            return new ImmutableSortedTreeMap(newRoot, this.comparator);
        }
    }

  @Override
  public int size() {
        return this.root.size();
    }

    private ImmutableSortedTreeMap(final TreeNode root, final Comparator comparator) {
        this.root = root;
        this.comparator = comparator;
    }

    private static class TreeBuilder {
        private MutableTreeNode root;
        private MutableTreeNode last;
        private final List elements;
        private final Map valueMap;
        private final Strategies.Strategy keyMapper;

        private TreeBuilder(final List elements,
                            final Map valueMap,
                            final Strategies.Strategy keyMapper) {
            this.elements = elements;
            this.valueMap = valueMap;
            this.keyMapper = keyMapper;
        }

        /**
         * Builds a perfectly balanced all-black subtree from elements[start, start+length).
         * Callers pass 2^k−1 keys, so both halves are equal; for length 3 at start 4 each half
         * holds 1 key, the middle key is index 5, the left holds index 4 and the right index 6.
         */
        private TreeNode buildTree(int start, final int length) {
            if (length == 0) {
                return EmptyTreeNode.getInstance();
            } else if (length == 1) {
                Object key = this.elements.get(start);
                return new BlackTreeNode(key, this.valueOf(key), null, null);
            } else {
                int rightLength = length / 2;
                int leftLength = rightLength;
                int midIndex = start + rightLength;
                TreeNode leftNode = this.buildTree(start, rightLength);
                TreeNode rightNode = this.buildTree(midIndex + 1, leftLength);
                Object midKey = this.elements.get(midIndex);
                return new BlackTreeNode(midKey, this.valueOf(midKey), leftNode, rightNode);
            }
        }

        // Sorts the keys and builds the tree from the largest keys downwards, one chain node per level.
        public static ImmutableSortedTreeMap fromSorted(final List elements,
                                                final Map valueMap,
                                                final Strategies.Strategy keyMapper,
                                                final Comparator comparator) {
            TreeBuilder builder = new TreeBuilder(elements, valueMap, keyMapper);
            Collections.sort(elements, comparator);
            Iterator levelIterator = (new LevelIterable(elements.size())).iterator();
            // remaining counts the keys not yet placed and is also the start index of each level's
            // slice, since levels are taken from the top of the sorted list downwards.
            int remaining = elements.size();

            while(levelIterator.hasNext()) {
                TreeBuilder.LevelInfo info = (TreeBuilder.LevelInfo)levelIterator.next();
                int length = info.count;
                remaining -= length;
                if (info.black) {
                    builder.appendNodes(TreeNode.Color.BLACK, length, remaining);
                } else {
                    builder.appendNodes(TreeNode.Color.BLACK, length, remaining);
                    length = info.count;
                    remaining -= length;
                    builder.appendNodes(TreeNode.Color.RED, length, remaining);
                }
            }

            // No keys means no levels ran and root is still null, so the empty node is used.
            return new ImmutableSortedTreeMap(builder.root != null ? builder.root : EmptyTreeNode.getInstance(), comparator);
        }

        /**
         * The node at elements[start] gets a right child made of the next length−1 keys as a
         * perfect subtree, and is then attached below the previous chain node through append.
         */
        private void appendNodes(final TreeNode.Color color, final int length, final int start) {
            TreeNode leftNode = this.buildTree(start + 1, length - 1);
            Object midKey = this.elements.get(start);

            MutableTreeNode midNode;
            if (color == TreeNode.Color.RED) {
                midNode = new RedTreeNode(midKey, this.valueOf(midKey), null, leftNode);
            } else {
                midNode = new BlackTreeNode(midKey, this.valueOf(midKey), null, leftNode);
            }

            // The first call, which handles the largest keys, becomes the root; later calls extend
            // the chain through last.
            if (this.root == null) {
                this.root = midNode;
                this.last = midNode;
            } else {
                this.last.append(midNode);
                this.last = midNode;
            }

        }

        private Object valueOf(final Object key) {
            // A key missing from the map gives a null value rather than an error.
            return this.valueMap.get(this.keyMapper.apply(key));
        }

        // Walks the bits of (length + 1) from the highest level down; a clear bit means a black-only level.
        static class LevelIterable implements Iterable {
            private final int height;
            private long bits;

            /**
             * height is floor(log2(length+1)) and bits is length+1 with its highest set bit
             * removed; for length 5, bitCount is 6, height is 2 and bits is 2.
             */
            public LevelIterable(final int length) {
                int bitCount = length + 1;
                this.height = (int)Math.floor(Math.log((double)bitCount) / Math.log((double)2.0F));
                this.bits = (long)Math.pow((double)2.0F, (double)this.height) - 1L & (long)bitCount;
            }

      @Override
      public Iterator iterator() {
                return new Iterator() {
                    // Levels run from height−1 down to 0, each counting 2^level keys; for length 0
                    // the height is 0, so there are no levels.
                    private int level = LevelIterable.this.height - 1;

          @Override
          public LevelInfo next() {
                        // A set bit marks a level that needs an extra red node; its slice size is
                        // the same 2^level.
                        long b = LevelIterable.this.bits & (long)(1 << this.level);
                        LevelInfo result = new LevelInfo();
                        result.black = b == 0L;
                        result.count = (int)Math.pow((double)2.0F, (double)this.level);
                        --this.level;
                        return result;
                    }

          @Override
          public boolean hasNext() {
                        return this.level >= 0;
                    }

          // Left empty on purpose, since the levels come from bits and there is nothing to remove.
          @Override
          public void remove() {
                    }
                };
            }
        }

        /**
         * black tells fromSorted whether the level uses one slice or two; count is the size of
         * each slice.
         */
        static class LevelInfo {
            public boolean black;
            public int count;
        }
    }
}
