package unnamed;

public abstract class AbstractXmppModule
{
    protected final XmppConnection context;

    /**
     * Registers this instance under its concrete class and each superclass below
     * AbstractXmppModule, so findComponent can find it by any of them.
     */
    public AbstractXmppModule(XmppConnection context) {
        this.context = context;
        Class<?> type = this.getClass();
        while ((type != null) && (type != AbstractXmppModule.class)) {
            @SuppressWarnings("unchecked")
            Class<AbstractXmppModule> aType = (Class<AbstractXmppModule>)type;
            context.putIfAbsent(aType, this);
            type = type.getSuperclass();
        }

    }

    public void onStart() {
    }

    public void onStop() {
    }

    protected final XmppConnection getContext() {
        return context;
    }

    public final <T extends AbstractXmppModule> T getComponent(Class<T> type) {
        return findComponent(type, context);
    }

    protected final synchronized void sendQuery(String to, String namespace, String variant, IqHandler listener) {
        context.sendIq(to, namespace, variant, listener);
    }
    /**
     * The first argument becomes the IQ target and the second the namespace, with the variant
     * "query".
     */
    protected final void query(String from, String to, IqHandler handlers){
        sendQuery(from, to, "query", handlers);
    }

    public final XmppConnection getServices() {
        return context;
    }

    /**
     * Returns null when the connection is null or holds nothing for the type; the cast is
     * unchecked.
     */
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
