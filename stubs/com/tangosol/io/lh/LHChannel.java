/*
 * Part of a small working replacement of the LH engine (stubs/): one of a file's two frame files, LK (primary) or
 * OV (overflow), read and written at positions so that operations on different groups may run at once.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

class LHChannel
        extends RandomAccessFile
        implements Flushable
    {
    LHChannel(File file, boolean fReadOnly)
            throws IOException
        {
        super(file, fReadOnly ? "r" : "rw");
        }

    // Forces what was written to the disk.
    public void flush()
            throws IOException
        {
        getChannel().force(false);
        }

    // Reads cb bytes at lPos; bytes past the end of the file (a frame not written yet) read as zeros.
    void ReadAt(long lPos, byte[] ab, int of, int cb)
            throws IOException
        {
        ByteBuffer buf = ByteBuffer.wrap(ab, of, cb);
        while (buf.hasRemaining())
            {
            if (getChannel().read(buf, lPos + buf.position() - of) < 0)
                {
                Arrays.fill(ab, buf.position(), of + cb, (byte) 0);
                break;
                }
            }
        }

    void WriteAt(long lPos, byte[] ab, int of, int cb)
            throws IOException
        {
        ByteBuffer buf = ByteBuffer.wrap(ab, of, cb);
        while (buf.hasRemaining())
            {
            getChannel().write(buf, lPos + buf.position() - of);
            }
        }
    }
