// Stand-in for the vehicle SDK (a device, not rebuilt): function watchers and statuses.
package com.ecarx.xui.adaptapi.car.base;

public interface ICarFunction {
    enum FunctionStatus { active, notactive, notavailable }

    interface IFunctionValueWatcher {
        void onFunctionValueChanged(int function, int zone, int value);
    }
}
