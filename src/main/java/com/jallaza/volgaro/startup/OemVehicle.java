/*
 * Connects to the head unit's car service by binding to it, loads the vendor SDK classes from two
 * system packages into one shared class loader, and drives them only through reflection and
 * dynamic proxies. open() must succeed first: it checks interface descriptors, builds the car,
 * signal manager, function object and property accessors, and registers a watcher plus a power
 * callback that forwards integer power states to the caller. Reads go through signal() for raw
 * properties and pa() for decoded public attributes, and both demand that the reply's property id
 * matches the request. Writes check stored preferences, whether the function is active, its
 * supported values and the power state, then succeed only when the SDK returns Boolean.TRUE.
 * close() undoes each registration, disconnects and unbinds, ignoring failures.
 */
package com.jallaza.volgaro.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public final class OemVehicle implements RestoreEngine.Port, ClimateEngine.Port, AutoCloseable {
  private static final String SERVICE = "car_signal";
  private final Context context;
  /**
   * Connection, binding death and null binding all release this latch once, so open() waits at
   * most four seconds; a plain disconnect does not release it.
   */
  private final CountDownLatch connected=new CountDownLatch(1);
  private final ServiceConnection connection=new ServiceConnection(){
    public void onServiceConnected(ComponentName name,IBinder service){binder=service;connected.countDown();}
    public void onServiceDisconnected(ComponentName name){binder=null;}
    public void onBindingDied(ComponentName name){binder=null;connected.countDown();}
    public void onNullBinding(ComponentName name){connected.countDown();}
  };
  /**
   * Volatile because the connection callbacks write it while alive() reads it from whichever
   * thread calls the port methods.
   */
  private volatile IBinder binder;
  private boolean bound;
  private ClassLoader loader;
  private Object car,functions,watcher,callback,signalManager,signalApi;
  private Object paManager,converter;
  private Class<?> callbackClass,watcherClass,intBase;
  private Method signalGet,paGet,decode,availability,data;
  private static final String CAR="com.ecarx.car";
  private static final String SDK="com.jallaza.mediawidget",NOTIFY="com.jallaza.notification";
  /**
   * Static, so the SDK classes are loaded once per process and reused by later instances.
   */
  private static ClassLoader cachedLoader;
  public OemVehicle(Context context){this.context=context.getApplicationContext();}

  /**
   * powerEvents is called from the SDK's callback for every power-signal change whose value is an
   * Integer.
   */
  public void open(IntConsumer powerEvents) throws Exception {
    // Throws unless the car package is installed with the system or updated-system flag.
    systemPackage(CAR);
    // bound is set first, since a refused bind still registers the connection for close() to unbind.
    bound=true;boolean accepted=context.bindService(new Intent("ecarx.car.IECarXCar").setComponent(new ComponentName(CAR,CAR+".ECarXCarService")),connection,Context.BIND_AUTO_CREATE);
    // Fails when the bind is refused, when no callback arrives within four seconds, or when a null
    // binding or dead binding left binder null.
    if(!accepted||!connected.await(4,TimeUnit.SECONDS)||binder==null) throw new IllegalStateException("Автомобильный сервис недоступен");
    // The raw binder is checked before it reaches the SDK's Stub.asInterface, so an unexpected
    // service is rejected.
    if(!"ecarx.car.IECarXCar".equals(binder.getInterfaceDescriptor())) throw new IllegalStateException("Неизвестная версия автомобильного сервиса");
    loader=sdkLoader();
    Class<?> api=loader.loadClass("ecarx.car.IECarXCar"),carClass=loader.loadClass("ecarx.car.ECarXCar");
    Object backend=call(null,loader.loadClass("ecarx.car.IECarXCar$Stub").getMethod("asInterface",IBinder.class),binder);
    car=call(null,carClass.getMethod("createCar",Context.class,api),context,backend);
    if(car==null) throw new IllegalStateException("Штатный SDK не распознал ГУ");
    signalManager=call(car,carClass.getMethod("getCarManager",String.class),SERVICE);
    Class<?> fn=loader.loadClass("com.ecarx.xui.adaptapi.car.base.CarFunction");
    functions=fn.getConstructor(Context.class).newInstance(context);
    call(functions,fn.getMethod("initCarSignalManager",carClass,loader.loadClass("ecarx.car.hardware.signal.CarSignalManager")),car,signalManager);
    watcherClass=loader.loadClass("com.ecarx.xui.adaptapi.car.base.ICarFunction$IFunctionValueWatcher");
    // The watcher ignores every value change and only satisfies registerFunctionValueWatcher;
    // identity-based equals and hashCode let close() unregister the same object.
    watcher=Proxy.newProxyInstance(loader,new Class[]{watcherClass},(proxy,method,args)->{
      if(method.getName().equals("hashCode")) return System.identityHashCode(proxy);
      if(method.getName().equals("equals")) return proxy==args[0];
      if(method.getName().equals("toString")) return "RenlenorStartupFunctionWatcher";
      return null;
    });
    // Layout is every Feature's function id in enum order, then the shade function, then the
    // climate function; with three features the array has five slots, 0 to 2 for features, 3 for
    // shade and 4 for climate.
    int[] watched=new int[Feature.values().length+2];
    for(int i=0;i<Feature.values().length;i++) watched[i]=Feature.values()[i].function;
    watched[watched.length-2]=Contracts.SHADE_FUNCTION;watched[watched.length-1]=ClimateContract.FUNCTION;
    call(functions,fn.getMethod("registerFunctionValueWatcher",int[].class,watcherClass),watched,watcher);
    // The property service is fetched directly so signal() can call getProperty on it without the
    // manager layer.
    IBinder signalBinder=(IBinder)call(backend,api.getMethod("getCarService",String.class),SERVICE);
    if(signalBinder==null||!"ecarx.car.hardware.property.IECarXCarProperty".equals(signalBinder.getInterfaceDescriptor())) throw new IllegalStateException("Неизвестная версия сервиса датчиков");
    Class<?> rawApi=loader.loadClass("ecarx.car.hardware.property.IECarXCarProperty");
    signalApi=call(null,loader.loadClass("ecarx.car.hardware.property.IECarXCarProperty$Stub").getMethod("asInterface",IBinder.class),signalBinder);
    signalGet=rawApi.getMethod("getProperty",int.class,int.class);
    Object publicAttr=call(car,carClass.getMethod("getCarManager",String.class),"car_publicattribute");
    // pa() reads through this base manager and decodes each reply with the converter built below.
    paManager=call(publicAttr,publicAttr.getClass().getMethod("getECarXCarBaseManager"));
    paGet=paManager.getClass().getMethod("getBaseProperty",int.class);
    Class<?> converterClass=loader.loadClass("ecarx.car.hardware.vehicle.CarPAEventCallback");
    converter=converterClass.getConstructor().newInstance();
    decode=converterClass.getMethod("convertPAData",loader.loadClass("ecarx.car.hardware.ECarXCarPropertyValue"));
    intBase=loader.loadClass("ecarx.car.hardware.vehicle.PATypes$PA_IntBase");
    availability=intBase.getMethod("getAvailability");data=intBase.getMethod("getData");
    callbackClass=loader.loadClass("ecarx.car.hardware.signal.CarSignalManager$CarSignalEventCallback");
    callback=Proxy.newProxyInstance(loader,new Class[]{callbackClass},(proxy,method,args)->{
      switch(method.getName()){
        // Exceptions are swallowed so a malformed event never propagates into the SDK's callback;
        // values that are not Integer are dropped.
        case "onChangeEvent":try{Object v=checkedValue(args[0],Contracts.POWER_SIGNAL);if(v instanceof Integer) powerEvents.accept((Integer)v);}catch(Exception ignored){}
        return null;
        case "hashCode":return System.identityHashCode(proxy);
        case "equals":return proxy==args[0];
        case "toString":return "RenlenorStartupPowerCallback";
        default:return null;
      }
    });
    Class<?> filterClass=loader.loadClass("ecarx.car.hardware.signal.SignalFilter");
    // The filter limits the callback to the power signal alone.
    Object filter=filterClass.getConstructor().newInstance();
    call(filter,filterClass.getMethod("add",Integer.class),Contracts.POWER_SIGNAL);
    call(signalManager,signalManager.getClass().getMethod("registerCallback",callbackClass,filterClass),callback,filter);
  }

  /**
   * functions is set only near the end of open() and cleared by close(), so a half-opened or
   * closed instance reports false.
   */
  public boolean alive(){return binder!=null&&binder.isBinderAlive()&&functions!=null;}
  private void check(){if(!alive()) throw new IllegalStateException("Связь с автомобилем потеряна");}
  /**
   * The second getProperty argument is fixed at 1; the value must be an Integer or the read
   * throws.
   */
  private int signal(int id)throws Exception{check();Object v=checkedValue(call(signalApi,signalGet,id,1),id);if(!(v instanceof Integer))throw new IllegalStateException("Датчик вернул неизвестный тип");return (Integer)v;}
  /**
   * Each step throws instead of returning a default: the raw payload must be a byte array of 1 to
   * 4096 bytes, the decoded object must be a PA_IntBase, its availability must equal 1 and its
   * data must be an Integer; for example, availability 0 throws even when the data is readable.
   */
  private int pa(int id)throws Exception{check();Object result=call(paManager,paGet,id);Object raw=checkedValue(result,id);if(!(raw instanceof byte[])||((byte[])raw).length==0||((byte[])raw).length>4096)throw new IllegalStateException("Некорректный ответ датчика");Object base=call(converter,decode,result);if(!intBase.isInstance(base))throw new IllegalStateException("Неизвестный формат состояния");if(!Integer.valueOf(1).equals(call(base,availability)))throw new IllegalStateException("Функция сейчас недоступна");Object value=call(base,data);if(!(value instanceof Integer))throw new IllegalStateException("Неизвестное значение состояния");return (Integer)value;}
  /**
   * A null reply or one whose getPropertyId does not equal id counts as having no current answer;
   * the comparison uses Integer.equals, so an id of any other boxed type also fails.
   */
  private static Object checkedValue(Object result,int id)throws Exception{if(result==null||!Integer.valueOf(id).equals(call(result,result.getClass().getMethod("getPropertyId"))))throw new IllegalStateException("Нет актуального ответа датчика "+id);return call(result,result.getClass().getMethod("getValue"));}
  @Override public int power() throws Exception{return signal(Contracts.POWER_SIGNAL);}
  /**
   * Combines the raw speed signal with the distance-unit attribute; the conversion itself is in
   * ClimateContract.speedKph.
   */
  @Override public double speedKph() throws Exception{return ClimateContract.speedKph(signal(ClimateContract.SPEED_SIGNAL),pa(ClimateContract.DISTANCE_UNIT_PA));}
  @Override public int circulation() throws Exception{return ClimateContract.mode(pa(ClimateContract.MODE_PA));}
  @Override public boolean maxDefrost() throws Exception{return ClimateContract.defrost(pa(ClimateContract.MAX_DEFROST_PA));}
  /**
   * Turning recirculation on requires climate to be enabled, and turning it off requires
   * ClimateEngine.owns(preferences) to be true.
   */
  @Override public boolean setCirculation(boolean on)throws Exception{
    Preferences preferences=new Preferences(context);ClimateConfig config=preferences.climate();
    if(on?!config.enabled:!ClimateEngine.owns(preferences)) return false;
    int target=on?ClimateContract.INNER:ClimateContract.OUTSIDE;
    if(!active(ClimateContract.FUNCTION,Integer.MIN_VALUE)||!supported(ClimateContract.FUNCTION,Integer.MIN_VALUE,target))return false;
    // circulation() is read before the other checks; turning off proceeds only when the current
    // mode is 2, and turning on is refused during max defrost or at a speed at or below
    // config.speed, so with config.speed 30 a speed of 25 returns false.
    int current=circulation();if(!on&&current!=2||on&&(maxDefrost()||speedKph()<=config.speed)||!Contracts.on(power()))return false;
    return Boolean.TRUE.equals(function("setFunctionValue",new Class[]{int.class,int.class,int.class},ClimateContract.FUNCTION,Integer.MIN_VALUE,target));
  }
  @Override public boolean parked() throws Exception{return signal(Contracts.GEAR_SIGNAL)==0;}
  /**
   * Only 0 and 1 are accepted; any other decoded value throws.
   */
  public int passengerScreen()throws Exception{int v=pa(561024339);if(v!=0&&v!=1)throw new IllegalStateException("Неизвестное состояние экрана пассажира");return v;}
  public boolean passengerScreenReady(int target)throws Exception{return(target==0||target==1)&&active(539495936,Integer.MIN_VALUE)&&supported(539495936,Integer.MIN_VALUE,target);}
  public boolean setPassengerScreen(int target)throws Exception{if(!passengerScreenReady(target))return false;return Boolean.TRUE.equals(function("setFunctionValue",new Class[]{int.class,int.class,int.class},539495936,Integer.MIN_VALUE,target));}
  // the first reading only checks that the shade state is available
  @Override public int shade() throws Exception{pa(Contracts.SHADE_PA);return Contracts.shadePercent(signal(Contracts.SHADE_SIGNAL));}
  @Override public int read(Feature feature)throws Exception{return feature.decode(pa(feature.pa));}
  /**
   * The SDK answers with an enum, and only a constant named "active" counts; null or any other
   * constant gives false.
   */
  private boolean active(int function,int zone)throws Exception{Object result=function("isFunctionSupported",new Class[]{int.class,int.class},function,zone);return result instanceof Enum&&"active".equals(((Enum<?>)result).name());}
  /**
   * A result that is not an int[] counts as no supported values.
   */
  private boolean supported(int function,int zone,int target)throws Exception{Object values=function("getSupportedFunctionValue",new Class[]{int.class,int.class},function,zone);if(values instanceof int[]) return Arrays.stream((int[])values).anyMatch(v->v==target);return false;}
  @Override public boolean ready(Feature feature,int target)throws Exception{return feature.index(target)>=0&&active(feature.function,Integer.MIN_VALUE)&&supported(feature.function,Integer.MIN_VALUE,target);}
  @Override public boolean write(Feature feature,int target) throws Exception{
    Preferences config=new Preferences(context);
    // Writes only when the feature is enabled and the stored target for this feature equals the
    // requested one; a missing entry reads as -1.
    if(!config.enabled()||config.config().targets.getOrDefault(feature,-1)!=target)return false;
    if(!ready(feature,target)||!Contracts.on(power())) return false;
    return Boolean.TRUE.equals(function("setFunctionValue",new Class[]{int.class,int.class,int.class},feature.function,Integer.MIN_VALUE,target));
  }
  /**
   * Rejects any target that Contracts.shadeTarget would change.
   */
  @Override public boolean shadeReady(int target)throws Exception{return Contracts.shadeTarget(target)==target&&active(Contracts.SHADE_FUNCTION,Contracts.SHADE_ZONE)&&supported(Contracts.SHADE_FUNCTION,Contracts.SHADE_ZONE,target);}
  /**
   * Gated on preferences, unlike setShadeManually, which still checks readiness and power but
   * ignores the enabled and shade settings.
   */
  @Override public boolean setShade(int target)throws Exception{Preferences config=new Preferences(context);if(!config.enabled()||!config.config().shade)return false;return setShadeManually(target);}
  /**
   * The shade position goes through setCustomizeFunctionValue as a float, so 40 is sent as 40.0f.
   */
  @Override public boolean setShadeManually(int target)throws Exception{if(!shadeReady(target)||!Contracts.on(power()))return false;return Boolean.TRUE.equals(function("setCustomizeFunctionValue",new Class[]{int.class,int.class,float.class},Contracts.SHADE_FUNCTION,Contracts.SHADE_ZONE,(float)target));}
  /**
   * Only the driver or passenger target is accepted, and the function must be active, support the
   * target, and power must be on.
   */
  public boolean mirrorAdjust(int target)throws Exception{if(target!=Contracts.MIRROR_ADJUST_DRIVER&&target!=Contracts.MIRROR_ADJUST_PASSENGER||!active(Contracts.MIRROR_ADJUST_FUNCTION,Integer.MIN_VALUE)||!supported(Contracts.MIRROR_ADJUST_FUNCTION,Integer.MIN_VALUE,target)||!Contracts.on(power()))return false;return Boolean.TRUE.equals(function("setFunctionValue",new Class[]{int.class,int.class,int.class},Contracts.MIRROR_ADJUST_FUNCTION,Integer.MIN_VALUE,target));}
  public int gear()throws Exception{return signal(Contracts.GEAR_SIGNAL);}
  /**
   * check() runs before each call; the method is looked up by name and exact primitive parameter
   * types on every call.
   */
  private Object function(String name,Class<?>[] types,Object... args)throws Exception{check();return call(functions,functions.getClass().getMethod(name,types),args);}
  /**
   * Either the system flag or the updated-system flag is enough; a missing package throws
   * IllegalStateException and a non-system one throws SecurityException.
   */
  private ApplicationInfo systemPackage(String packageName)throws Exception{ApplicationInfo app;try{app=context.getPackageManager().getApplicationInfo(packageName,0);}catch(PackageManager.NameNotFoundException ignored){throw new IllegalStateException("На этом устройстве нет необходимого автомобильного SDK");}if((app.flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))==0)throw new SecurityException("Источник SDK не является системным приложением: "+packageName);return app;}
  /**
   * Collects the base APK, any split APKs and the native library directory of both packages; two
   * packages with one split each give four dex paths and two library paths.
   */
  private synchronized ClassLoader sdkLoader()throws Exception{if(cachedLoader!=null)return cachedLoader;List<String> dex=new ArrayList<>(),native_=new ArrayList<>();for(String packageName:new String[]{SDK,NOTIFY}){ApplicationInfo app=systemPackage(packageName);dex.add(app.sourceDir);if(app.splitSourceDirs!=null)Collections.addAll(dex,app.splitSourceDirs);if(app.nativeLibraryDir!=null)native_.add(app.nativeLibraryDir);}
    // The app's own class loader is the parent, so it is asked first for each class before the SDK
    // paths are searched.
    cachedLoader=new PathClassLoader(String.join(File.pathSeparator,dex),String.join(File.pathSeparator,native_),context.getClassLoader());return cachedLoader;}
  /**
   * Unwraps InvocationTargetException so callers see the SDK's own Exception; an Error thrown by
   * the SDK is wrapped in IllegalStateException.
   */
  private static Object call(Object target,Method method,Object... args)throws Exception{try{return method.invoke(target,args);}catch(InvocationTargetException e){Throwable c=e.getCause();if(c instanceof Exception)throw (Exception)c;throw new IllegalStateException("Ошибка штатного SDK",c);}}
  /**
   * Each teardown step has its own try so one failure does not skip the rest, and the null checks
   * let close() follow a failed open().
   */
  @Override public void close(){if(functions!=null&&watcher!=null)try{call(functions,functions.getClass().getMethod("unregisterFunctionValueWatcher",watcherClass),watcher);}catch(Exception ignored){}
    if(callback!=null&&signalManager!=null)try{call(signalManager,signalManager.getClass().getMethod("unregisterCallback",callbackClass),callback);}catch(Exception ignored){}
    if(car!=null)try{call(car,car.getClass().getMethod("disconnect"));}catch(Exception ignored){}
    // The flag keeps a second close() from unbinding again.
    if(bound){context.unbindService(connection);bound=false;}
    // Clearing binder and functions makes alive() false, so any later read or write throws from
    // check().
    binder=null;functions=null;car=null;callback=null;}
}
