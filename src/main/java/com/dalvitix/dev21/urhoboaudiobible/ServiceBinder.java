package com.dalvitix.dev21.urhoboaudiobible;

import android.app.Service;
import android.os.Binder;

/** Binder handed to clients of the app's services; it wraps whichever service created it. */
public class ServiceBinder extends Binder {
   private final Service service;

   public ServiceBinder(Service service) {
      this.service = service;
   }

   public Service getService() {
      return service;
   }
}
