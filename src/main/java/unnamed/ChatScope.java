/*
 * Chat scope of a conversation; its ordinal is saved under "lt".
 */
package unnamed;

public enum ChatScope {
    OnetoOne, Group
}
