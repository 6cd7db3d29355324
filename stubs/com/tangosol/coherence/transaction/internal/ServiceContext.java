package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for the missing transaction framework: the context of a transactional service, which names the
 * service and gives its schema; the schema's storage serializer writes the versioned cache's keys.
 */
public class ServiceContext
        implements ExternalizableLite, PortableObject
    {
    public ServiceContext()
        {}

    public ServiceContext(String sServiceName)
        {m_sServiceName = sServiceName;}

    public String getServiceName()
        {return m_sServiceName;}

    public Schema getSchema()
        {return SCHEMA;}

    public void readExternal(DataInput in)
            throws IOException
        {m_sServiceName = ExternalizableHelper.readSafeUTF(in);}

    public void writeExternal(DataOutput out)
            throws IOException
        {ExternalizableHelper.writeSafeUTF(out, m_sServiceName);}

    public void readExternal(PofReader in)
            throws IOException
        {m_sServiceName = in.readString(0);}

    public void writeExternal(PofWriter out)
            throws IOException
        {out.writeString(0, m_sServiceName);}

    /**
     * The schema of the service's tables.
     */
    public static class Schema
        {
        public Serializer getStorageSerializer()
            {return m_serializer;}

        private final Serializer m_serializer = new DefaultSerializer();
        }

    private static final Schema SCHEMA = new Schema();

    private String m_sServiceName;
    }
