/*
 * FirstParty waits 750 ms, SecondParty 1500 ms, before the relay stage.
 */
package unnamed;

enum IceRole {
    No,
    FirstParty,
    SecondParty
}
