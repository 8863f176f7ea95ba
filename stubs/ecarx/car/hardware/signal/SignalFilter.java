// Stand-in for the vehicle SDK (a device, not rebuilt): the signal ids a callback wants.
package ecarx.car.hardware.signal;

import java.util.HashSet;
import java.util.Set;

public final class SignalFilter {
    final Set<Integer> ids = new HashSet<>();

    public void add(Integer id) { ids.add(id); }
}
