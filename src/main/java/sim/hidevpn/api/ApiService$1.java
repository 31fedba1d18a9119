package sim.hidevpn.api;

import sim.hidevpn.utils.RepeatingTimer;

class ApiService$1 implements RepeatingTimer.TickListener {

    final ApiService outer;

    ApiService$1(ApiService this$0) {
        outer = this$0;
    }

    @Override
    public void onTick() {
        // Every timer tick calls refresh on the enclosing ApiService.
        outer.refresh();
    }
}
