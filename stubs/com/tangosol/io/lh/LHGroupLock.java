/*
 * Part of a small working replacement of the LH engine (stubs/): a user lock on one group of a file.
 */
package com.tangosol.io.lh;

class LHGroupLock
    {
    int group;
    }
