/**
 * Measures running time in milliseconds with pauses excluded. State 0 is idle, 1 is running and 2
 * is paused. Start either begins timing or resumes, adding the pause length to pausedTotal.
 * Elapsed changes only when update runs while running.
 */
final class Stopwatch {
   private int elapsed;
   private long pausedTotal;
   private long pauseStart;
   private long startTime;
   private int state = 0;

   final int getElapsed() {
      return this.elapsed;
   }

   final void start() {
      long start = System.currentTimeMillis();

      switch(this.state) {
      case 0:
         this.startTime = start;
         break;
      case 2:
         // Resuming after a 3000 ms pause adds 3000 to pausedTotal, so elapsed skips it. Calling
         // start while already running changes no times.
         this.pausedTotal += start - this.pauseStart;
      }

      this.state = 1;
      this.update();
   }

   final void stop() {
      // Freezes elapsed at the moment of pausing; stopping again keeps the first pause's start.
      if(this.state != 1) {
         return;
      }

      this.update();
      this.pauseStart = System.currentTimeMillis();
      this.state = 2;
   }

   final void reset() {
      this.elapsed = 0;
      this.pauseStart = this.startTime = this.pausedTotal = 0L;
      this.state = 0;
   }

   final void update() {
      if(this.state == 1) {
         this.elapsed = (int)(System.currentTimeMillis() - this.startTime - this.pausedTotal);
      }

   }
}
