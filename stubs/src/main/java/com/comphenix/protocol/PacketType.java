package com.comphenix.protocol;

/**
 * stand-in for ProtocolLib's PacketType: each type knows whether the client sends it and how many
 * fields of each kind its packet has, in the order integers, doubles, floats, items, item lists,
 * client commands
 */
public final class PacketType {
    private final boolean client;
    private final int[] fields;

    private PacketType(boolean client, int... fields) {
        this.client = client;
        this.fields = fields;
    }

    public boolean isClient() {
        return this.client;
    }

    public int fieldCount(int kind) {
        return kind < this.fields.length ? this.fields[kind] : 0;
    }

    /**
     * stand-in for ProtocolLib's PacketType.Play
     */
    public static final class Play {
        private Play() {
        }

        /**
         * stand-in for ProtocolLib's PacketType.Play.Client
         */
        public static final class Client {
            public static final PacketType POSITION = new PacketType(true, 0, 3);
            public static final PacketType POSITION_LOOK = new PacketType(true, 0, 3, 2);
            public static final PacketType LOOK = new PacketType(true, 0, 0, 2);
            public static final PacketType HELD_ITEM_SLOT = new PacketType(true, 1);
            public static final PacketType BLOCK_DIG = new PacketType(true);
            public static final PacketType WINDOW_CLICK = new PacketType(true);
            public static final PacketType CLIENT_COMMAND = new PacketType(true, 0, 0, 0, 0, 0, 1);
            public static final PacketType BLOCK_PLACE = new PacketType(true);
            public static final PacketType USE_ITEM = new PacketType(true);
            public static final PacketType USE_ENTITY = new PacketType(true);
            public static final PacketType ARM_ANIMATION = new PacketType(true);

            private Client() {
            }
        }

        /**
         * stand-in for ProtocolLib's PacketType.Play.Server
         */
        public static final class Server {
            public static final PacketType POSITION = new PacketType(false, 1, 3, 2);
            public static final PacketType HELD_ITEM_SLOT = new PacketType(false, 1);
            public static final PacketType SET_SLOT = new PacketType(false, 2, 0, 0, 1);
            public static final PacketType WINDOW_ITEMS = new PacketType(false, 1, 0, 0, 0, 1);

            private Server() {
            }
        }
    }
}
