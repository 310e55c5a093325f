/*
 * On each roster-loaded event it rechecks, on the UI thread, whether every bound account has its
 * roster loaded or is offline. It also requires at least one binding whose module is not the
 * ContactsLoader. When that result changes it is stored in ContactManager.allRostersLoaded. A
 * change to true also sends an async notification and asks AddressBookSyncer to send the last hash
 * change time.
 */
package unnamed;

final class RosterLoadedListener implements BunchListener<XmppConnection> {
  final ContactManager owner;
  
  RosterLoadedListener(ContactManager contactManager) {
    this.owner = contactManager;
  }
  
  @Override
  public final void onEvent(String name, ConnectionEvent data) {
    if(name.equals("loaded-xmpp-roster")) {
      UiThreads.instance.runOnUi(new Runnable() {
        @Override public final void run() {
          ContactsLoader gan = ContactsModule.INSTANCE.resolveModuleClass(ContactsLoader.class);
          boolean all = true;
          boolean nongan = false;
          int rosterLooked = 0;
          for(AccountBinding binding : owner.bindings) {
            if(binding.roster != gan) {
              nongan = true;
            }
            if(binding.roster.isLoaded() || binding.session.login.getPresence() == PresenceMode.Offline) {
              rosterLooked++;
            } else {
              all = false;
              // One account still loading makes the result false, so the loop stops there.
              break;
            }
          }
          // When the ContactsLoader binding is the only one, the result stays false.
          all = all && nongan;
          if(all != owner.allRostersLoaded) {
            owner.allRostersLoaded = all;
            if(all) {
              String bunchId = MessageDispatcher.instance.createBunch();
              MessageDispatcher.instance.notifyAsync(owner, "allrostersloaded.megaroster", bunchId);
              ContactsModule.INSTANCE.resolveModuleClass(AddressBookSyncer.class).sendLastUpdate(AppSettings.instance.lastHashChangeTime);
            }
          }
        }
      }, true);
    }
  }
}
