package se.datadosen.milenix;

/**
 * Stand-in for the host program's library, which can't be had: the flags an image can carry.
 */
public enum Flag {
    NoFlag, Select, Second, Review, Approved
}
