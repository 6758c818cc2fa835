/*
 * Round-trips Serializable objects through Java object serialization and Android Base64 text, so
 * they can be stored as strings.
 */
package com.alvotro.torba.network.cacher;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializator {

    /**
     * Write the object to a Base64 string.
     */
    public String serialize(Serializable o) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( o );
        // Closing flushes the stream's buffered data into baos; calling toByteArray before this
        // would return an incomplete stream.
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

    }

    /**
     * Read the object from Base64 string.
     */
    public Object deserialize( String s ) throws IOException ,
            ClassNotFoundException {
        // Uses the same Base64 flag as serialize; readObject throws ClassNotFoundException if the
        // stored class is not on the classpath.
        byte [] data = Base64.decode( s, Base64.DEFAULT );
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(  data ) );
        Object o  = ois.readObject();
        ois.close();
        return o;
    }
}
