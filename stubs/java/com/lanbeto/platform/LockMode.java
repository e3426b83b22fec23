// Stand-in for the engine: how a query locks what it finds.
package com.lanbeto.platform;

public enum LockMode {
    NOLOCK
}
