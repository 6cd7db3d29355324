/*
 * Part of a small working replacement of the LH engine (stubs/): one frame in memory and the position of a walk
 * through it. A frame is either the primary (LK) frame of its group or one of the group's overflow (OV) frames.
 */
package com.tangosol.io.lh;

class LHBuffer
    {
    LHBuffer(int cbFrame)
        {
        buffer = new byte[cbFrame];
        }

    byte[]  buffer;   // the frame's bytes
    int     index;    // the next byte to read or write
    int     group;    // the group the frame belongs to
    boolean overflow; // true for an OV frame, false for the group's LK frame
    int     frame;    // the frame number in its file
    }
