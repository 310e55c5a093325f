/*
 * Kinds of group event; the ordinal under "grpinfotype" is read back by index.
 */
package unnamed;

public enum GroupEventType2 {
    none, create, add, delete, nameChange, avatarChange, adminChange, memberChange
}
