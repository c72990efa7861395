package com.dalvitix.dev21.urhoboaudiobible;

/** State of a background playlist task. */
public enum TaskState {
   PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
