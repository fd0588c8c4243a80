package org.yutay.yupay.internal;

import lock.MessageManager;
import org.yutay.yupay.Yupay;

/**
 * what the plugin's parts share; made on enable, before the parts that read it
 */
public final class YuPayCore {

    private static YuPayCore instance;

    private final MessageManager messageManager;

    public YuPayCore(Yupay plugin) {
        this.messageManager = new MessageManager(plugin);
        YuPayCore.instance = this;
    }

    public static YuPayCore getInstance() {
        return YuPayCore.instance;
    }

    public MessageManager getMessageManager() {
        return this.messageManager;
    }
}
