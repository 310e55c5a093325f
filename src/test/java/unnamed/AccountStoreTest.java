package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elderix.intandroid.ElderixApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private final AccountManager2 store = AccountManager2.INSTANCE;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ElderixApplication.class, "appContext", app);
        prefs = app.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        // the singleton outlives each test's application: start from this test's empty store
        reload();
    }

    /** As a new process does: the list is read again from the preferences. */
    private List<Account2> reload() {
        ReflectionHelpers.setField(store, "accounts", null);
        return store.getAccounts();
    }

    @Test
    public void emptyStoreHasNoAccountsAndMaskZero() {
        assertTrue(store.getAccounts().isEmpty());
        assertEquals(0, store.getAccountCount());
        assertEquals(0, AccountManager2.loadTypeMask());
        assertEquals("0", store.getTypeMaskString());
    }

    @Test
    public void addedAccountOutlivesTheProcessWithItsTypeAndAnEncryptedPassword() {
        Account2 sip = new AccountInfoImpl("ann@mail.example", "secret");
        sip.setDirty(true);
        store.addAccount(sip);

        List<Account2> loaded = reload();
        assertEquals(1, loaded.size());
        Account2 a = loaded.get(0);
        assertEquals(AccountType.SipElderix, a.getType());
        assertTrue(a instanceof AccountInfoImpl);
        assertEquals("ann@mail.example", a.getKey());
        assertEquals("secret", a.getPassword());
        assertFalse(a.isDirty());
        assertTrue(a.isNotificationEnabled());
        assertTrue(a.isNotificationSoundEnabled());
        assertEquals("", prefs.getString("b0", null));
        assertNotEquals("secret", prefs.getString("bb0", "secret"));
        assertEquals(1, AccountManager2.loadTypeMask());
    }

    @Test
    public void googleAccountIsAddedDirtyAndCountsInTheTypeMask() {
        store.addGoogleAccount("bob@gmail.example", "app-password");
        Account2 g = store.getAccounts().get(0);
        assertEquals(AccountType.Google, g.getType());
        assertTrue(g.isDirty());
        assertTrue(store.hasAccountType(AccountType.Google));
        assertFalse(store.hasAccountType(AccountType.SipElderix));

        store.addAccount(new AccountInfoImpl("ann@mail.example", "secret"));
        assertEquals(3, store.getTypeMask());
        assertEquals(AccountType.Google, reload().get(0).getType());
        assertEquals(3, AccountManager2.loadTypeMask());
    }

    @Test
    public void removalIsStoredOnlyBySave() {
        store.addAccount(new AccountInfoImpl("ann@mail.example", "secret"));
        store.removeAccount(store.getAccounts().get(0));
        assertTrue(store.getAccounts().isEmpty());
        assertEquals(1, reload().size());

        store.removeAccount(store.getAccounts().get(0));
        store.save();
        assertTrue(reload().isEmpty());
        assertEquals(0, AccountManager2.loadTypeMask());
    }

    @Test
    public void clearingLeavesNoAccountStored() {
        store.addGoogleAccount("bob@gmail.example", "app-password");
        store.addAccount(new AccountInfoImpl("ann@mail.example", "secret"));
        store.clearAccounts();
        assertTrue(reload().isEmpty());
    }

    @Test
    public void emailChangeMovesTheSipAccountToTheNewEmail() {
        Account2 sip = new AccountInfoImpl("ann@mail.example", "secret");
        sip.setEmail("ann@mail.example");
        store.addAccount(sip);
        store.updateSipAccount("ann@mail.example", "ann@new.example");
        store.save();

        Account2 a = reload().get(0);
        assertEquals("ann@new.example", a.getEmail());
        assertEquals("ann@new.example", a.getUsername());
    }

    @Test
    public void savingTellsTheScreensThatShowAccounts() {
        final List<String> events = new ArrayList<String>();
        EventListener2 listener = new EventListener2() {
            @Override
            public void onNotify(KeyValueMap b, String e) {
                events.add(e);
            }
        };
        MessageDispatcher.instance.register(listener, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED", null);
        try {
            store.addGoogleAccount("bob@gmail.example", "app-password");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.size());
        } finally {
            MessageDispatcher.instance.unregisterAll(listener);
        }
    }
}
