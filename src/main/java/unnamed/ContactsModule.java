/*
 * Process-wide holder, reached through INSTANCE, of the contacts modules. Attaching to a service
 * takes a connection from it, and each setConnection call registers a fresh ContactsLoader and
 * AddressBookSyncer on that connection. Requests for the ContactNameUpdater class are answered
 * with the ContactsLoader module.
 */
package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.File;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsModule extends ConnectionHolder {
    private static final Logger LOG = LoggerFactory.getLogger(ContactsModule.class);
    public static final ContactsModule INSTANCE = new ContactsModule();

    public final void attach(final XmppService service) {
        final ServerConnection connection = service.getUniverse().getElementalStream(-2);
        this.setConnection(connection);
    }

    @Override
    public final synchronized void setConnection(XmppConnection connection) {
        super.setConnection(connection);
        this.addModule(new ContactsLoader(connection, this));
        this.addModule(new AddressBookSyncer(connection));
    }

    @Override
    public final <T extends AbstractXmppModule> T resolveModuleClass(
            Class<T> clazz
    ) {
        Class<ContactsLoader> aClass = ContactsLoader.class;
        if (clazz == ContactNameUpdater.class) {
            clazz = (Class<T>) (Class) aClass;
        }
        return super.resolveModuleClass(clazz);
    }

    /**
     * Builds the path files-dir/sms-messages/number, naming the file by the number MessageUtils
     * extracts from the address.
     */
    public static File getSmsMessageFile(String address) {
        return new File(
            new File(ElderixApplication.getFilesDirPath(),
            "/" + "sms-messages"),
            MessageUtils.extractNumber(address)
        );
    }
}
