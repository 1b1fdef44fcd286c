package com.brilavik.sdk.mobileprinter.sample;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The Connection of printer information.
 *
 */
public class ConnectionInformation implements Serializable {
    /**
     * Both fields are transient and written by hand in writeObject and readObject.
     */
    private transient int mInterface;
    private transient String mAddress;

    /**
     * Create a new ConnectionInformation.
     *
     * @param type    Type of interface.
     * @param address Connection address.
     */
    public ConnectionInformation(int type, String address) {
        mInterface = type;
        mAddress = address;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(mInterface);
        // writeUTF throws NullPointerException when the address is null.
        out.writeUTF(mAddress);
    }

    /**
     * Fields must be read in the same order writeObject writes them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mInterface = in.readInt();
        mAddress = in.readUTF();
    }

    /**
     * Get the type of interface.
     *
     * @return Type of interface.
     */
    public int getType() {
        return mInterface;
    }

    /**
     * Get the connection address.
     *
     * @return Connection address
     */
    public String getAddress() {
        return mAddress;
    }
}
