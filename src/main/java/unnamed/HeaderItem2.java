/*
 * A marker list item for a section header row, reporting view type 2.
 */
package unnamed;

final class HeaderItem2 implements ListItem2 {
        @Override
        public final int getItemViewType() {
                return 2;
        }
}
