package com.adventnet.wms.servercommon.components.sqm.sessions.gsr;

/**
 * Declares a session count query and a session resync for subclasses to implement.
 */
public abstract class AbsGSRUpdater
{
    public abstract Long getSessionsCount();
    public abstract void resyncSessions();
}
