package com.welvotor.comm.api;

/**
 * An event about one system, passed to its TSSystemObserver.
 */
public interface TSSystemEvent
{
}
