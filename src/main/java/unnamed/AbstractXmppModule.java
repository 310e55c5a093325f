/*
 * Base for modules that share one XmppConnection, which is both their transport and the registry
 * through which they find each other by class. The constructor offers the new module under its own
 * class and each superclass below this one, and getComponent or getModule read it back by class.
 * onStart and onStop run empty hooks in a fixed order for subclasses to fill.
 */
package unnamed;

public abstract class AbstractXmppModule
{
    protected final XmppConnection context;
    /** The same connection under the names the modules read it by. */
    protected final XmppConnection connection, analytics, holder;

    public AbstractXmppModule(XmppConnection context) {
        this.context = context;
        this.connection = this.analytics = this.holder = context;
        Class<?> type = this.getClass();
        // For a module of class B that extends A, which extends this class, the loop offers it
        // under B and then under A, and it stops before AbstractXmppModule.
        while ((type != null) && (type != AbstractXmppModule.class)) {
            @SuppressWarnings("unchecked")
            Class<AbstractXmppModule> aType = (Class<AbstractXmppModule>)type;
            context.putIfAbsent(aType, this);
            type = type.getSuperclass();
        }

    }

    /**
     * Runs the start hooks below; a module overrides the one it uses.
     */
    public void onStart() {
        registerListeners();
        registerHandlers();
        start();
        initialize();
    }

    protected void registerListeners() {
    }

    protected void registerHandlers() {
    }

    protected void start() {
    }

    protected void initialize() {
    }

    public void onStop() {
        stop();
    }

    protected void stop() {
    }

    protected final XmppConnection getContext() {
        return context;
    }

    /**
     * Returns null when nothing is stored for the class; the cast in findComponent is unchecked.
     */
    public final <T extends AbstractXmppModule> T getComponent(Class<T> type) {
        return findComponent(type, context);
    }

    public final <T extends AbstractXmppModule> T getModule(Class<T> type) {
        return findComponent(type, context);
    }

    protected final synchronized void sendQuery(String to, String namespace, String variant, IqHandler listener) {
        context.sendIq(to, namespace, variant, listener);
    }
    /**
     * Passes its arguments on unchanged, so from and to become sendIq's first two arguments, with
     * "query" as the third.
     */
    protected final void query(String from, String to, IqHandler handlers){
        sendQuery(from, to, "query", handlers);
    }

    public final XmppConnection getServices() {
        return context;
    }

    public final XmppConnection getConnection() {
        return context;
    }

    public final XmppConnection getSession() {
        return context;
    }

    public static <T extends AbstractXmppModule> T findComponent(Class<T> type, XmppConnection context) {
        if (context == null) {
            return null;
        }
        Object target = context.getAttribute(type);
        if (target == null) {
            return null;
        }
        return (T)target;
    }
}
