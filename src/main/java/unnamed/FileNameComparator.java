/*
 * Orders files by name with String.compareTo, which is case-sensitive and lexicographic.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {
  @Override
  public final int compare(Object obj1, Object obj2) {
    return ((File) obj1).getName().compareTo(((File) obj2).getName());
  }
}
