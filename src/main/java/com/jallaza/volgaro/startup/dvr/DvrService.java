/*
 * Runs a foreground service that records one to four cameras at once into segment files through
 * MediaRecorder, keeping total storage under a configured limit. Static helpers send intents, and
 * onStartCommand hands each one to a single worker thread. All camera, session, recorder and timer
 * callbacks also run on that thread, so the plain fields need no locking. A start opens every
 * camera, reserves space once all are open, prepares a recorder and capture session per camera,
 * and starts them together. Recording is reported only after each camera delivers a frame;
 * segments rotate on a timer or near a size cap, and any failure tears the whole group down. A
 * generation counter makes callbacks from earlier runs ignore themselves, and an armed service
 * stays alive between runs.
 */
package com.jallaza.volgaro.startup.dvr;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.jallaza.volgaro.startup.MainActivity;
import com.jallaza.volgaro.startup.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class DvrService extends Service {
    /**
     * Immutable status shown to other components. It is replaced as a whole, never edited, so a
     * reader of the volatile field always sees one consistent set of values.
     */
    public static final class State {
        public final boolean active, busy;
        public final String message, detail;
        public final int recordingCount;
        public final long startedAt; public final String[] cameraIds;
        /**
         * Clones the ids so later changes to the caller's array do not reach the published
         * snapshot.
         */
        private State(boolean a,boolean b,String m,String d,int n, long since,String[] ids){active=a;busy=b;message=m;detail=d;recordingCount=n;startedAt=since;cameraIds=ids.clone();}
    }
    /**
     * SEGMENT_MS is the normal segment length. PREPARE_TIMEOUT_MS bounds both camera preparation
     * and each rotation. FILE_OVERSHOOT_RESERVE adds 4L<<20 = 4,194,304 bytes per camera to the
     * space reserved for a group, on top of that camera's file-size cap.
     */
    private static final long SEGMENT_MS=120_000, PREPARE_TIMEOUT_MS=20_000, FILE_OVERSHOOT_RESERVE=4L<<20;
    /**
     * Notification ids. NOTIFICATION+1 (48) is also taken as the request code of the stop button's
     * PendingIntent, so none of the three collide.
     */
    private static final int NOTIFICATION=47, FOREGROUND_PROMPT=49;
    private static final String CHANNEL="dvr-recording";
    /**
     * STOP ends a recording but keeps the armed state. USER_STOP comes from the notification
     * button and also records a boot attempt. ARM re-reads the enable preference, and SHUTDOWN
     * disarms and stops.
     */
    private static final String STOP="com.jallaza.volgaro.startup.dvr.STOP";
    private static final String USER_STOP="com.jallaza.volgaro.startup.dvr.USER_STOP";
    private static final String ARM="com.jallaza.volgaro.startup.dvr.ARM";
    private static final String SHUTDOWN="com.jallaza.volgaro.startup.dvr.SHUTDOWN";
    /**
     * Status shared with callers on any thread. It is written only through publish, or directly by
     * shutdown when no service is running.
     */
    private static volatile State state=new State(false,false,"Запись выключена","",0,0,new String[0]);
    /**
     * running is true from onCreate until the owning instance finishes onDestroy. owner is the
     * latest created instance; publish and the stopSelf branch act only for it, so an older
     * instance being destroyed cannot overwrite a newer one's status.
     */
    private static volatile boolean running,terminating;private static volatile DvrService owner;
    private final List<CameraTrack> tracks=new ArrayList<>();
    private HandlerThread thread; private Handler worker; private PowerManager.WakeLock wakeLock;
    /**
     * The plain fields are touched only on the worker thread. generation is bumped at each start
     * and stop so stale callbacks can tell they belong to an old run, and segment numbers the
     * current file group. requested stays set from begin until stopAll resets it, which blocks a
     * second start. The failure flags stop stopAll from trimming storage after a bad save.
     */
    private DvrStorage storage; private long limitBytes,groupBudgetBytes; private int generation,segment; private volatile boolean armed,closing,destroyed; private boolean requested,rotating,wroteAny,finalizationFailed,quotaMaintenanceFailed;
    /**
     * recordingSince is the elapsed-realtime moment of the first confirmed group and is kept
     * across rotations. rotationStartedAt is nonzero only while a rotation waits for its first
     * frames.
     */
    private long recordingSince,rotationStartedAt; private String[] requestedIds=new String[0];
    /**
     * Posted by armTimeout. If preparation or a rotation has not reached confirmFrames within
     * PREPARE_TIMEOUT_MS, the whole group is stopped.
     */
    private final Runnable timeout=()->fail("Не удалось подготовить все камеры. Запись остановлена","Истекло время подготовки");
    /**
     * Frame watchdog, rescheduled every 5 s. It checks only while the status is active, so
     * rotations, which publish an inactive status, are not measured. A camera whose lastFrameAt is
     * over 10 s old stops everything, noticed between 10 and 15 s after that value was last set.
     */
    private final Runnable checkFrames=new Runnable(){public void run(){if(closing||destroyed)return;if(state.active)for(CameraTrack t:tracks)if(SystemClock.elapsedRealtime()-t.lastFrameAt>10_000){fail("Камера перестала передавать видео. Запись остановлена","Камера "+t.id);return;}worker.postDelayed(this,5_000);}};
    private final Runnable rotate=this::rotateGroup;

    /**
     * Returns a fresh copy, whose constructor clones the id array again, so callers cannot alter
     * the shared state.
     */
    public static State snapshot(){State s=state;return new State(s.active,s.busy,s.message,s.detail,s.recordingCount,s.startedAt,s.cameraIds);}
    /**
     * True while a service instance exists or while the last status is still busy or active.
     */
    public static boolean isRunning(){return running||state.busy||state.active;}
    /**
     * Reads the instance once into a local, since the worker thread may clear owner meanwhile.
     */
    public static boolean isArmed(){DvrService s=owner;return s!=null&&s.armed&&!s.destroyed&&!s.closing;}
    /** Android does not let an automatic start reach the cameras from the background, so the driver is asked to open Старт. */
    public static synchronized void awaitForeground(Context context){NotificationManager nm=channel(context);PendingIntent open=PendingIntent.getActivity(context,FOREGROUND_PROMPT,new Intent(context,MainActivity.class).putExtra("page",9).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);nm.notify(FOREGROUND_PROMPT,new Notification.Builder(context,CHANNEL).setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("Штурман — запись с камер").setContentText("Откройте Старт, чтобы начать автозапись").setContentIntent(open).setAutoCancel(true).build());}
    /** The recording channel, which the service and the prompt both post to. */
    private static NotificationManager channel(Context context){NotificationManager nm=context.getSystemService(NotificationManager.class);nm.createNotificationChannel(new NotificationChannel(CHANNEL,"Запись с камер",NotificationManager.IMPORTANCE_LOW));return nm;}
    /**
     * An intent with camera ids and no action is treated as a start by onStartCommand. The
     * required startForeground call happens early in onCreate.
     */
    public static synchronized void start(Context context,String[] cameraIds,String customUri){context.getApplicationContext().startForegroundService(new Intent(context,DvrService.class).putExtra("cameraIds",cameraIds).putExtra("tree",customUri));}
    /**
     * Uses startService, and only when something runs, so a stop never creates a service just to
     * end it.
     */
    public static void stop(Context context){if(isRunning())context.getApplicationContext().startService(new Intent(context,DvrService.class).setAction(STOP));}
    /**
     * Starts the service in the foreground even if nothing records yet. The worker then reads the
     * preference and either waits armed or stops.
     */
    public static void arm(Context context){context.getApplicationContext().startForegroundService(new Intent(context,DvrService.class).setAction(ARM));}
    /**
     * Cancels the auto-start prompt first. With no live service, the status is reset here
     * directly, keeping the last camera ids.
     */
    public static void shutdown(Context context){
        NotificationManager nm=context.getSystemService(NotificationManager.class);nm.cancel(FOREGROUND_PROMPT);
        if(isRunning())context.getApplicationContext().startService(new Intent(context,DvrService.class).setAction(SHUTDOWN));
        else state=new State(false,false,"Запись выключена","",0,0,state.cameraIds);
    }
    /**
     * Claims ownership, enters the foreground before any worker step, and creates the single
     * worker thread that all later steps run on. The wake lock is not reference-counted, so the
     * one release in stopAll frees it however many times begin acquired it.
     */
    @Override public void onCreate(){super.onCreate();owner=this;running=true;terminating=false;NotificationManager nm=channel(this);nm.cancel(FOREGROUND_PROMPT);startForeground(NOTIFICATION,notification("Подготовка записи…"));thread=new HandlerThread("RenlenorDvr");thread.start();worker=new Handler(thread.getLooper());wakeLock=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Renlenor:Dvr");wakeLock.setReferenceCounted(false);}
    /**
     * Tapping the ongoing notification opens MainActivity with page 9, and its button sends
     * USER_STOP to this service. setOnlyAlertOnce keeps the frequent status updates silent after
     * the first.
     */
    private Notification notification(String message){PendingIntent content=PendingIntent.getActivity(this,NOTIFICATION,new Intent(this,MainActivity.class).putExtra("page",9),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent stop=PendingIntent.getService(this,NOTIFICATION+1,new Intent(this,DvrService.class).setAction(USER_STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("Штурман — запись с камер").setContentText(message).setContentIntent(content).addAction(new Notification.Action.Builder(null,"Остановить",stop).build()).setOnlyAlertOnce(true).setOngoing(true).build();}
    /**
     * Only the owner instance publishes. The snapshot takes startedAt and cameraIds from
     * recordingSince and requestedIds. After onDestroy the state is still updated, but the
     * notification is not reposted.
     */
    private void publish(boolean active,boolean busy,String message,String detail,int count){if(owner!=this)return;state=new State(active,busy,message,detail,count,recordingSince,requestedIds);if(!destroyed)getSystemService(NotificationManager.class).notify(NOTIFICATION,notification(message));}

    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // Every request runs on the worker, in order with the camera callbacks. A request with none
        // of the actions is a start with its cameras and folder.
        String action=intent==null?null:intent.getAction();String[] ids=intent==null?null:intent.getStringArrayExtra("cameraIds");String tree=intent==null?null:intent.getStringExtra("tree");
        // Branch order matters: actions win over extras. An intent with neither, including a null
        // intent, stops the service only when no recording was requested and it is not armed, so
        // an idle foreground service does not linger.
        worker.post(()->{if(ARM.equals(action))syncArmedState();else if(SHUTDOWN.equals(action))disarmAndStop();else if(USER_STOP.equals(action))recordBootAttempt();else if(STOP.equals(action))stopKeepingArm();else if(ids!=null)startRecording(ids,tree);else if(!requested&&!armed)stopAll("Запись выключена","");});
        // The system does not recreate the service after killing it, so arming or a start must
        // come from a new intent.
        return START_NOT_STICKY;
    }
    /**
     * Clears armed first so that stopAll takes its stopSelf branch instead of waiting for the next
     * start.
     */
    private void disarmAndStop(){armed=false;stopAll("Запись выключена","");}

    private void syncArmedState(){
        if(closing||destroyed)return;
        // Any stored value other than the exact string true counts as disabled.
        boolean on="true".equals(new Preferences(this).get("dvr.enabled","false"));
        // While a recording is requested, a disabled preference leaves both the run and the armed
        // flag as they are; the run ends through its own stop.
        if(!on){if(!requested){armed=false;stopAll("Запись выключена","");}return;}
        armed=true;
        // Shows the waiting message only when idle. A nonempty detail means the last run ended
        // with a problem, and in that case its message stays visible.
        if(!requested&&!state.busy&&!state.active)publish(false,false,state.detail.isEmpty()?"Автозапись: ожидаем запуск автомобиля":state.message,state.detail,0);
    }

    /** Records the attempt for the current boot, then stops recording. */
    private void recordBootAttempt(){
        // Stores that an attempt was made on this boot, together with the system boot count, or -1
        // when that setting is absent. A storage failure does not block the stop; it becomes the
        // status detail instead.
        String failure="";try{new Preferences(this).save(Map.of("dvr.attempted","true","dvr.boot",String.valueOf(Settings.Global.getInt(getContentResolver(),"boot_count",-1))));}catch(RuntimeException e){failure=e.toString();}
        stopAll(armed?"Запись остановлена до следующего запуска автомобиля":"Запись остановлена",failure);
    }
    /** Stops the current recording without changing the armed state. */
    private void stopKeepingArm(){stopAll(armed?"Автозапись: ожидаем запуск автомобиля":"Запись остановлена","");}
    private void startRecording(String[] cameraIds,String customUri){begin(cameraIds,customUri);}

    private void begin(String[] cameraIds,String customUri){
        // Ignored while a run is requested or the service is closing. Every per-run field is reset
        // before validation, so a rejected start leaves no stale counters.
        if(requested||closing||destroyed)return;requested=true;recordingSince=0;segment=0;wroteAny=rotating=finalizationFailed=quotaMaintenanceFailed=false;groupBudgetBytes=0;rotationStartedAt=0;
        try{
            // Accepts 1 to 4 distinct ids. For example, two copies of id 0 give a set of size 1
            // against a length of 2 and are rejected.
            if(cameraIds==null||cameraIds.length<1||cameraIds.length>4||new HashSet<>(Arrays.asList(cameraIds)).size()!=cameraIds.length)throw new IllegalArgumentException("Нужно выбрать от 1 до 4 разных камер");requestedIds=cameraIds.clone();
            // A missing camera grant is reported before any camera is opened.
            if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)throw new SecurityException("Нет разрешения CAMERA");CameraManager cameraManager=getSystemService(CameraManager.class);List<String> available=Arrays.asList(cameraManager.getCameraIdList());
            for(String id:cameraIds)if(!available.contains(id))throw new IllegalArgumentException("Камера недоступна: "+id);
            // Each track picks its size, frame rate and file cap in its constructor, which throws
            // for an unsuitable camera. The group budget is the sum of the caps plus 4 MiB each.
            // For two 1280x720 cameras that is 2 × (71,217,152 + 4,194,304) = 150,822,912 bytes.
            storage=new DvrStorage(this,customUri);for(String id:cameraIds){CameraTrack track=new CameraTrack(id,cameraManager.getCameraCharacteristics(id));tracks.add(track);groupBudgetBytes+=track.maxFileBytes+FILE_OVERSHOOT_RESERVE;}logEncoderCapabilities();
            limitBytes=DvrLimits.fromGb(new Preferences(this).number("dvr.limitGb",DvrLimits.DEFAULT_GB));
            // A limit smaller than one group of segments is refused before the wake lock is taken.
            // The generation bump gives this run a fresh token, and the timeout starts covering
            // camera opening.
            if(groupBudgetBytes>limitBytes)throw new IllegalArgumentException("Лимит меньше места, необходимого для группы камер");wakeLock.acquire();generation++;publish(false,true,"Подключаем камеры…","",0);armTimeout();
            // Captured by every callback of this run. Any stop bumps generation, which turns them
            // into no-ops.
            final int token=generation;
            for(CameraTrack track:tracks)cameraManager.openCamera(track.id,new CameraDevice.StateCallback(){
                // Stale opens are closed at once. Nothing proceeds until every track has its
                // device; the last camera to open reserves space for a full group and then
                // prepares each track. The copy and the per-step token check matter because a
                // failing prepare calls stopAll, which clears tracks and bumps generation.
                @Override public void onOpened(CameraDevice camera){if(!current(token)){camera.close();return;}track.camera=camera;for(CameraTrack it:tracks)if(it.camera==null)return;try{storage.reserve(limitBytes,groupBudgetBytes);}catch(Exception e){quotaMaintenanceFailed=true;fail("Не удалось освободить место для записи. Проверьте лимит и носитель",e.toString());return;}for(CameraTrack it:new ArrayList<>(tracks)){if(!current(token))return;prepare(it,token);}}
                // Losing any camera during the current run stops the whole group, not just that
                // camera.
                @Override public void onDisconnected(CameraDevice camera){camera.close();if(current(token))fail("Камера отключилась. Запись остановлена","Камера "+track.id);}
                @Override public void onError(CameraDevice camera,int error){camera.close();if(current(token))fail("Камера недоступна. Запись остановлена","Камера "+track.id+", Camera2 error="+error);}
            },worker);
        }catch(Exception e){fail("Не удалось начать запись. Откройте Старт и проверьте доступ к камерам и папке",e.toString());}
    }

    /**
     * A callback is live only for its own run and while no stop is in progress. armTimeout
     * replaces any pending timeout rather than adding a second one.
     */
    private boolean current(int token){return !closing&&!destroyed&&generation==token;}private void armTimeout(){worker.removeCallbacks(timeout);worker.postDelayed(timeout,PREPARE_TIMEOUT_MS);}
    private void prepare(CameraTrack track,int token){
        // A persistent session kept from the previous segment needs no new session, so the track
        // goes straight to startWhenReady.
        try{prepareRecorder(track,token);if(track.session!=null){startWhenReady(token);return;}
            // cycle pins the segment the session was created for, and configuration results from
            // an older segment are dropped. onReady is checked against the session, not the
            // segment, because a persistent session outlives segments. It marks the track drained
            // during a rotation, and the last drained track completes the rotation. A session that
            // rejects persistent input is rebuilt with an ordinary surface; otherwise the cameras
            // cannot run together and the group stops.
            final int cycle=segment;track.camera.createCaptureSession(Collections.singletonList(track.surface),new CameraCaptureSession.StateCallback(){@Override public void onConfigured(CameraCaptureSession session){if(!current(token)||segment!=cycle){session.close();return;}track.session=session;Log.i("RenlenorDvr","Camera "+track.id+" session configured; persistent="+track.persistent);startWhenReady(token);}@Override public void onReady(CameraCaptureSession session){if(!current(token)||!rotating||track.session!=session)return;track.drained=true;for(CameraTrack it:tracks)if(!it.drained)return;completeRotation();}@Override public void onConfigureFailed(CameraCaptureSession session){session.close();if(!current(token)||segment!=cycle)return;if(track.persistent){try{Log.w("RenlenorDvr","Camera session rejected persistent input; using ordinary surface for "+track.id);discardPersistentPreparation(track);prepare(track,token);}catch(Exception error){fail("Не удалось подготовить камеру",error.toString());}}else fail("Эти камеры не могут записывать одновременно","Не удалось настроить камеру "+track.id);}},worker);
        }catch(Exception e){fail("Не удалось подготовить запись. Проверьте камеры и носитель",e.toString());}
    }
    /**
     * Opens a new output for this camera and segment. It then tries a persistent input surface
     * once per track; a failure to create one marks it unavailable for the rest of the run.
     */
    private void prepareRecorder(CameraTrack track,final int token)throws Exception{
        track.output=storage.create(track.id,segment);
        if(track.surface==null&&!track.persistentUnavailable){
            try{track.surface=MediaCodec.createPersistentInputSurface();track.persistent=true;}
            catch(RuntimeException error){track.persistentUnavailable=true;Log.w("RenlenorDvr","Persistent input unsupported for camera "+track.id,error);}
        }
        try{configureRecorder(track,token);}
        catch(Exception error){
            // Without persistent input there is no fallback, so the error goes up to prepare.
            if(!track.persistent)throw error;
            // Fall back to the ordinary MediaRecorder surface when persistent input is rejected.
            Log.w("RenlenorDvr","Persistent input rejected; using ordinary surface for camera "+track.id,error);
            // The discarded output was finished unsaved, so a fresh output is created before
            // configuring again with the recorder's own surface.
            discardPersistentPreparation(track);track.output=storage.create(track.id,segment);configureRecorder(track,token);
        }
    }
    private void discardPersistentPreparation(CameraTrack track)throws Exception{
        // Releases the session, recorder and surface, then finishes the output as not finalized.
        // Setting persistentUnavailable keeps later segments from trying persistent input again.
        if(track.session!=null){track.session.close();track.session=null;}if(track.recorder!=null){track.recorder.release();track.recorder=null;}if(track.surface!=null){track.surface.release();track.surface=null;}if(track.output!=null){track.output.finish(false);track.output=null;}track.persistent=false;track.persistentUnavailable=true;
    }
    private void configureRecorder(CameraTrack track,final int token)throws Exception{
        // MediaRecorder needs its setters in this order: the source before the output format, and
        // the format before the file, encoder and size. The file cap makes the recorder warn near
        // the limit. A persistent surface must be attached before prepare.
        int cycle=segment;MediaRecorder recorder=new MediaRecorder();track.recorder=recorder;recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setOutputFile(track.output.descriptor());recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);recorder.setVideoSize(track.size.getWidth(),track.size.getHeight());recorder.setVideoFrameRate(track.fps.getUpper());recorder.setVideoEncodingBitRate(track.bitRate);recorder.setMaxFileSize(track.maxFileBytes);if(track.persistent)recorder.setInputSurface(track.surface);
        // Approaching or reaching the size cap triggers an early rotation on the worker. It does
        // so only for this recorder, in this segment, while it is recording, so a late event
        // cannot rotate a newer group.
        recorder.setOnInfoListener((mr,what,extra)->{if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING||what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)worker.post(()->{if(current(token)&&segment==cycle&&track.recorder==mr&&track.recording)rotate.run();});});
        // Any recorder error during the current run stops the group.
        recorder.setOnErrorListener((mr,what,extra)->worker.post(()->{if(current(token)&&track.recorder==mr)fail("Ошибка записи. Проверьте свободное место и носитель","Камера "+track.id+", recorder="+what+"/"+extra);}));
        // An ordinary surface exists only after prepare, so it is read last.
        recorder.prepare();if(!track.persistent)track.surface=recorder.getSurface();
    }

    private void logEncoderCapabilities(){
        // Diagnostic only: for each camera it logs every non-alias H.264 encoder that supports
        // that camera's size at its top frame rate, marking hardware ones. Query errors are logged
        // and do not affect recording.
        try{MediaCodecInfo[] infos=new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();for(CameraTrack track:tracks){StringBuilder list=new StringBuilder();for(MediaCodecInfo info:infos){if(!info.isEncoder()||info.isAlias())continue;for(String type:info.getSupportedTypes()){if(!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type))continue;MediaCodecInfo.VideoCapabilities caps=info.getCapabilitiesForType(type).getVideoCapabilities();if(caps!=null&&caps.areSizeAndRateSupported(track.size.getWidth(),track.size.getHeight(),track.fps.getUpper()))list.append(info.getName()).append(info.isHardwareAccelerated()?" [hardware] ":" [software/unspecified] ");}}Log.i("RenlenorDvr","Camera "+track.id+" H264 candidates: "+list);}}catch(RuntimeException error){Log.w("RenlenorDvr","Cannot query encoder capabilities",error);}
    }

    /**
     * Runs after each session is configured. It returns early until every track has a session and
     * a recorder and none is recording yet, so the group starts together, once. For each track it
     * repeats a record request into the recorder's surface with the chosen frame range, then
     * starts the recorder.
     */
    private void startWhenReady(int token){if(!current(token))return;for(CameraTrack track:tracks)if(track.session==null||track.recorder==null||track.recording)return;try{int cycle=segment;for(CameraTrack track:tracks){CaptureRequest.Builder request=track.camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);request.addTarget(track.surface);request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,track.fps);
        // Frame callbacks ignore other runs and segments. lastFrameAt is refreshed at most once a
        // second, which is enough for the 10 s watchdog. While the status is inactive and no
        // rotation is running, each frame tries to confirm the group. A lost buffer on the
        // recording surface, or a failed capture, stops everything.
        track.session.setRepeatingRequest(request.build(),new CameraCaptureSession.CaptureCallback(){@Override public void onCaptureCompleted(CameraCaptureSession s,CaptureRequest r,TotalCaptureResult result){if(!current(token)||segment!=cycle)return;long now=SystemClock.elapsedRealtime();if(track.lastFrameAt==0||now-track.lastFrameAt>=1_000)track.lastFrameAt=now;if(!state.active&&!rotating)confirmFrames();}@Override public void onCaptureBufferLost(CameraCaptureSession s,CaptureRequest r,Surface target,long frame){if(current(token)&&segment==cycle&&target==track.surface)fail("Камера не передаёт видео в запись. Запись остановлена","Камера "+track.id+", потерян буфер кадра "+frame);}@Override public void onCaptureFailed(CameraCaptureSession s,CaptureRequest r,CaptureFailure failure){if(current(token)&&segment==cycle)fail("Ошибка видеопотока. Запись остановлена","Камера "+track.id+", capture reason="+failure.getReason());}},worker);track.recorder.start();track.recording=true;wroteAny=true;}
        }catch(Exception e){fail("Не удалось включить запись всех камер",e.toString());}
    }
    /**
     * Reports recording only once every track is recording and has seen a frame. It clears the
     * preparation timeout and logs how long a rotation took to reach its first frame.
     * recordingSince is kept from the first segment, and the next rotation and the frame watchdog
     * are scheduled from this moment.
     */
    private void confirmFrames(){if(state.active)return;for(CameraTrack track:tracks)if(!track.recording||track.lastFrameAt==0)return;worker.removeCallbacks(timeout);if(rotationStartedAt!=0){Log.i("RenlenorDvr","Rotation group="+segment+" first-frame delay="+(SystemClock.elapsedRealtime()-rotationStartedAt)+"ms");rotationStartedAt=0;}if(recordingSince==0)recordingSince=SystemClock.elapsedRealtime();publish(true,false,"Идёт запись · камер: "+tracks.size(),"",tracks.size());worker.postDelayed(rotate,SEGMENT_MS);worker.removeCallbacks(checkFrames);worker.postDelayed(checkFrames,5_000);}

    /**
     * Skips when a rotation is already running, so the timer and a size warning cannot both start
     * one. It cancels the pending timer, marks the status busy, gives the drain
     * PREPARE_TIMEOUT_MS, and stops every repeating request. Each session's onReady then reports
     * its track drained.
     */
    private void rotateGroup(){if(closing||destroyed||!requested||rotating)return;boolean any=false;for(CameraTrack track:tracks)any|=track.recording;if(!any)return;worker.removeCallbacks(rotate);rotating=true;rotationStartedAt=SystemClock.elapsedRealtime();publish(false,true,"Сохраняем фрагменты…","",0);armTimeout();try{for(CameraTrack track:tracks){track.drained=false;track.session.stopRepeating();}}catch(Exception e){fail("Не удалось завершить видеопоток для нового фрагмента",e.toString());}}
    /**
     * Bumps segment first, so callbacks of the old segment stop matching and new files get the
     * next number. Files are finalized while persistent sessions and surfaces are kept. Space is
     * reserved again for a full group, and each track is prepared afresh; startWhenReady and
     * confirmFrames then resume recording.
     */
    private void completeRotation(){if(!rotating||closing||destroyed)return;segment++;String problems=finishSegments(true);if(!problems.isEmpty()){fail("Не удалось сохранить запись. Проверьте носитель",problems);return;}try{storage.reserve(limitBytes,groupBudgetBytes);}catch(Exception e){quotaMaintenanceFailed=true;fail("Не удалось освободить место для следующего фрагмента",e.toString());return;}rotating=false;armTimeout();int token=generation;for(CameraTrack track:new ArrayList<>(tracks)){if(!current(token))return;prepare(track,token);}}
    /**
     * Closes sessions and surfaces unless a persistent pair is kept for the next segment. A
     * recorder that was recording is stopped, and only a successful stop finalizes the file. The
     * output is finished with both flags; the second is set when a stop was attempted and threw.
     * Problems are gathered one per line and set finalizationFailed; an empty result means every
     * file was saved.
     */
    private String finishSegments(boolean recreateSession){StringBuilder problems=new StringBuilder();for(CameraTrack track:tracks){if(track.session!=null){try{track.session.stopRepeating();}catch(Exception ignored){}if(!recreateSession||!track.persistent){try{track.session.close();}catch(Exception ignored){}track.session=null;}}boolean finalized=false;boolean stopping=track.recording;if(track.recorder!=null){if(track.recording)try{track.recorder.stop();finalized=true;}catch(RuntimeException e){problems.append("Камера ").append(track.id).append(": ").append(e).append('\n');}try{track.recorder.release();}catch(RuntimeException ignored){}track.recorder=null;}track.recording=false;track.lastFrameAt=0;if(track.surface!=null&&(!recreateSession||!track.persistent)){track.surface.release();track.surface=null;}if(track.output!=null){try{track.output.finish(finalized,stopping&&!finalized);}catch(Exception e){problems.append("Файл ").append(track.output.name()).append(": ").append(e).append('\n');}track.output=null;}}if(problems.length()>0)finalizationFailed=true;return problems.toString().trim();}
    /**
     * Logs the message and detail, then stops the whole group with them as status.
     */
    private void fail(String message,String detail){Log.w("RenlenorDvr",message+": "+detail);stopAll(message,detail);}
    private void stopAll(String message,String detail){
        // Runs once per run, because closing blocks re-entry until an armed reset. Bumping
        // generation and removing the timers silences every pending callback before teardown.
        // Storage is trimmed to the limit with a zero budget only if something was written and
        // nothing failed. Then the cameras close and the wake lock is freed.
        if(closing)return;if(owner==this)terminating=!armed||destroyed;closing=true;rotating=false;generation++;worker.removeCallbacks(rotate);worker.removeCallbacks(timeout);worker.removeCallbacks(checkFrames);publish(false,true,"Завершаем запись…","",0);String problems=finishSegments(false);String spaceProblem="";if(wroteAny&&!finalizationFailed&&!quotaMaintenanceFailed&&storage!=null)try{storage.reserve(limitBytes,0);}catch(Exception e){quotaMaintenanceFailed=true;spaceProblem=e.toString();}for(CameraTrack track:tracks)if(track.camera!=null){track.camera.close();track.camera=null;}tracks.clear();if(wakeLock.isHeld())wakeLock.release();
        // A save problem outranks a space problem. Either one replaces the message and is appended
        // to any existing detail.
        if(!problems.isEmpty()){message="Запись остановлена; часть последнего фрагмента не сохранена";detail=detail.isEmpty()?problems:detail+"\n"+problems;}
        else if(!spaceProblem.isEmpty()){message="Запись сохранена, но не удалось освободить место в пределах лимита";detail=detail.isEmpty()?spaceProblem:detail+"\n"+spaceProblem;}
        publish(false,false,message,detail,0);
        // An armed, live service clears the run flags and stays in the foreground, ready for the
        // next start. Otherwise the owner leaves the foreground and stops itself.
        if(armed&&!destroyed){requested=false;closing=false;storage=null;}
        else if(owner==this){stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
    }
    @Override public void onDestroy(){
        // The flags are set on the calling thread so worker callbacks see the service as gone;
        // teardown then runs on the worker, in order. The static fields are cleared only by the
        // owner. The thread quits 30 s later, which still lets late posts run.
        destroyed=true;armed=false;worker.post(()->{stopAll("Запись остановлена","");if(owner==this){owner=null;running=false;terminating=false;}worker.postDelayed(()->thread.quitSafely(),30_000);});super.onDestroy();
    }
    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent){return null;}

    private static final class CameraTrack{
        /**
         * Fixed per camera for the run: recording size, frame range, bit rate and file cap.
         */
        final String id; final Size size; final Range<Integer> fps; final int bitRate; final long maxFileBytes;
        /**
         * Per-segment resources, owned and released on the worker thread.
         */
        DvrStorage.Output output; CameraDevice camera; CameraCaptureSession session; MediaRecorder recorder; Surface surface; long lastFrameAt;
        /**
         * drained marks a finished drain during rotation. persistent means the surface comes from
         * MediaCodec and survives segments, and persistentUnavailable bars retrying it.
         */
        boolean recording,drained,persistent,persistentUnavailable;
        /**
         * Picks the largest MediaRecorder size within 1280x720, by area. The bit rate is width ×
         * height × 4 bits per second, at least 1,000,000; 1280x720 gives 3,686,400. The cap is 120
         * s at that rate, plus a quarter, plus 2 MiB: 3,686,400 × 120 / 8 = 55,296,000, then × 5/4
         * = 69,120,000, then + 2,097,152 = 71,217,152 bytes.
         */
        CameraTrack(String id,CameraCharacteristics characteristics){this.id=id;StreamConfigurationMap map=characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);if(map==null)throw new IllegalArgumentException("Нет конфигурации камеры "+id);Size selected=null;Size[] sizes=map.getOutputSizes(MediaRecorder.class);if(sizes!=null)for(Size candidate:sizes)if(candidate.getWidth()<=1280&&candidate.getHeight()<=720&&(selected==null||candidate.getWidth()*candidate.getHeight()>selected.getWidth()*selected.getHeight()))selected=candidate;if(selected==null)throw new IllegalArgumentException("Камера "+id+" не поддерживает запись до 1280×720");size=selected;bitRate=Math.max(1_000_000,size.getWidth()*size.getHeight()*4);maxFileBytes=((bitRate*120L/8)*5/4)+2097152;
            // The frame cap comes from the minimum frame duration for that size, limited to 30; a
            // duration of 33,333,333 ns gives 1,000,000,000 / 33,333,333 = 30. Among ranges whose
            // upper bound is at most the cap and whose lower bound is at least 1, the highest
            // upper bound wins. Ties go to the higher lower bound, so [30,30] beats [15,30].
            Range<Integer>[] ranges=characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);Range<Integer> best=null;long duration=map.getOutputMinFrameDuration(MediaRecorder.class,size);int cap=duration>0?(int)Math.min(30,1_000_000_000L/duration):30;if(ranges!=null)for(Range<Integer> it:ranges){if(it.getUpper()<=cap&&it.getLower()>=1&&(best==null||it.getUpper()>best.getUpper()||it.getUpper().equals(best.getUpper())&&it.getLower()>best.getLower()))best=it;}if(best==null)throw new IllegalArgumentException("Камера "+id+" не поддерживает запись до 30 кадров/с");fps=best;}
    }
}
