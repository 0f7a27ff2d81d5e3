/*
 * Keeps one alarm rule and converts it to and from the 160-byte record in buffer. The record holds
 * week_bit, alarm_mode, time_start, time_end, funmask, replay_cnt and msg_cnt as ints at offsets 0
 * to 27, a 128-byte sound name at 28, and a checksum at 156. member2byte writes the record and
 * byte2member reads it back, returning false on a checksum mismatch. Static helpers cache
 * localized labels for alarm modes and weekdays, and map a mode code to its list position.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;

public class AlarmRule {
    final public static int ALARM_MODE_IVS               = 0x2001;
    final public static int ALARM_MODE_IVS_REGION_CONTAIN= 0x2002;
    final public static int ALARM_MODE_IVS_REGION_STAND_IN=0x2003;
    final public static int ALARM_MODE_IVS_MOVE=           0x4004;
    final public static int ALARM_MODE_IVS_MOVE_REGION_CONTAIN= 0x4005;
    final public static int ALARM_MODE_IVS_MOVE_REGION_STAND_IN= 0x4006;

    final public static int ALARM_MODE_CLOCK = 0x1000;

    private static ArrayList<String> alarmType = null;
    private static HashMap<Integer,String> alarmType2String = null;

    /**
     * Same order as the labels in getAlarmType, so a position found here picks the matching label;
     * 0x4006 comes before 0x4005 here.
     */
    public final static int[] typeIndex = { ALARM_MODE_IVS,ALARM_MODE_IVS_REGION_CONTAIN,
            ALARM_MODE_IVS_REGION_STAND_IN,ALARM_MODE_IVS_MOVE,
            ALARM_MODE_IVS_MOVE_REGION_STAND_IN,ALARM_MODE_IVS_MOVE_REGION_CONTAIN
    };
    /**
     * Returns the position of v in typeIndex; an absent code such as ALARM_MODE_CLOCK gives 0.
     * Example: 0x4006 returns 4 and 0x4005 returns 5.
     */
    public static int getAlarmTypeIndex(int v){
        int i;
        for(i=0;i<typeIndex.length;i++){
            if(v==typeIndex[i])
                break;
        }
        if(i>=typeIndex.length)i=0;
        return i;
    }

    /**
     * Built with the first caller's Context and cached statically; later calls ignore ctx and
     * return the same shared list, so changes one caller makes are seen by all.
     */
    public static ArrayList<String> getAlarmType(Context ctx){
        if(alarmType==null){
            String []labels={
                    ctx.getString(R.string.str_ivs_pople),
                    ctx.getString(R.string.str_ivs_pople_in),
                    ctx.getString(R.string.str_ivs_pople_stdin),
                    ctx.getString(R.string.str_ivs_motion),
                    ctx.getString(R.string.str_ivs_motion_stdin),
                    ctx.getString(R.string.str_ivs_motion_in)
            };
            alarmType=new ArrayList<String>(Arrays.asList(labels));
        }
        return alarmType;
    }

    /**
     * Cached like getAlarmType but keyed by mode code; the anonymous subclass's initializer fills
     * the map on the first call only.
     */
    public static HashMap<Integer,String> getAlarmType2String(final Context ctx){
        if(alarmType2String==null){
            alarmType2String = new HashMap<Integer,String>(){
                {
                    put(ALARM_MODE_IVS,ctx.getString(R.string.str_ivs_pople));
                    put(ALARM_MODE_IVS_REGION_CONTAIN,ctx.getString(R.string.str_ivs_pople_in));
                    put(ALARM_MODE_IVS_REGION_STAND_IN,ctx.getString(R.string.str_ivs_pople_stdin));
                    put(ALARM_MODE_IVS_MOVE,ctx.getString(R.string.str_ivs_motion));
                    put(ALARM_MODE_IVS_MOVE_REGION_STAND_IN,ctx.getString(R.string.str_ivs_motion_stdin));
                    put(ALARM_MODE_IVS_MOVE_REGION_CONTAIN,ctx.getString(R.string.str_ivs_motion_in));
                }
            };
        }
        return alarmType2String;
    }
    ////////////////////////////////////////////////////////////////////////////
    final public static int RULE_ENABLE		=     0x0001;
    /**
     * These are bits of funmask; member2byte always sets RULE_IMAGE_ENABLE through fixValue.
     */
    final public static int RULE_PUSH_ENABLE  =   0x0002;
    final public static int RULE_SOUND_ENABLE  =  0x0004;
    final public static int RULE_IMAGE_ENABLE  =  0x0008;


    /**
     * Static, so each constructor call replaces it for every instance.
     */
    public static Context mContext=null;

    public byte []sound_name=new byte[128];
    static ArrayList<String> weekLst=null;
    public static ArrayList<String> getWeekLst(Context ctx){
        if(weekLst==null){
            String []labels={
                    ctx.getString(R.string.str_week1),
                    ctx.getString(R.string.str_week2),
                    ctx.getString(R.string.str_week3),
                    ctx.getString(R.string.str_week4),
                    ctx.getString(R.string.str_week5),
                    ctx.getString(R.string.str_week6),
                    ctx.getString(R.string.str_week7)
            };
            weekLst=new ArrayList<String>(Arrays.asList(labels));
        }
        return weekLst;
    }
    public AlarmRule(Context ctx){
        mContext=ctx;
    }
    void fixValue(){
        // image capture is always enabled
        funmask |= RULE_IMAGE_ENABLE;
    }
    /**
     * Reads the fields, then verifies the checksum: the value at 156 is saved, that slot is zeroed
     * in buffer, and each signed byte times its index is summed, exactly as member2byte sums. On a
     * mismatch the fields stay filled and false is returned; either way buffer no longer holds the
     * checksum afterwards.
     */
    public boolean byte2member(){
        boolean ok=true;

        int index=0;
        week_bit= JCType.byte2int(buffer,index);
        index+=4;
        alarm_mode= JCType.byte2int(buffer,index);
        index+=4;
        time_start= JCType.byte2int(buffer,index);
        index+=4;
        time_end= JCType.byte2int(buffer,index);
        index+=4;
        funmask=JCType.byte2int(buffer,index);
        index+=4;
        replay_cnt= JCType.byte2int(buffer,index);
        index+=4;
        msg_cnt=JCType.byte2int(buffer,index);
        index+=4;
        System.arraycopy(buffer,index,sound_name,0,sound_name.length);
        index+=sound_name.length;
        crc32=JCType.byte2int(buffer,index);
        JCType.int2byte(0,buffer,index);
        int i;
        // The name ends at the first pair of zero bytes, checked up to index 126. Example:
        // 'a','b',0,0 gives i=2 and "ab", decoded in the default charset; i of 0 or 1 gives an
        // empty name.
        for(i=0;i<127&&!(sound_name[i]==0&&sound_name[i+1]==0);i++);
        if(i>1)
            soundName=new String(sound_name,0,i);
        else
            soundName="";
        int crcmk=0;
        for(i=0;i<buffer.length;i++)
            crcmk+=buffer[i]*i;
        if(crcmk!=crc32)
            ok=false;

        return ok;
    }
    /**
     * soundName must be non-null and encode to at most 128 bytes, or the copy into sound_name
     * throws. The checksum is summed with its own slot at 0 and then written there.
     */
    public void member2byte(){
        fixValue();
        int index=0;
        JCType.int2byte(week_bit,buffer,index);
        index+=4;
        JCType.int2byte(alarm_mode,buffer,index);
        index+=4;
        JCType.int2byte(time_start,buffer,index);
        index+=4;
        JCType.int2byte(time_end,buffer,index);
        index+=4;
        JCType.int2byte(funmask,buffer,index);
        index+=4;
        JCType.int2byte(replay_cnt,buffer,index);
        index+=4;
        JCType.int2byte(msg_cnt,buffer,index);
        index+=4;
        Arrays.fill(sound_name,(byte)0);
        System.arraycopy(soundName.getBytes(),0,sound_name,0,soundName.getBytes().length);
        System.arraycopy(sound_name,0,buffer,index,sound_name.length);
        index+=sound_name.length;
        crc32=0;
        JCType.int2byte(crc32,buffer,index);
        for(int i=0;i<buffer.length;i++)
            crc32+=buffer[i]*i;
        JCType.int2byte(crc32,buffer,index);
    }
    public int week_bit;
    public int alarm_mode;
    public String oldSoundName=" ";
    public int time_start;
    public int time_end;
    public int funmask;
    public int replay_cnt;
    public int msg_cnt;
    public String soundName;
    public byte[] buffer=new byte[160];
    int crc32;

}
