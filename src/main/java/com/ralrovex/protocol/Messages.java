/*
 * Defines the vocabulary of a message protocol: enums that map each constant to a fixed integer
 * code and back, plus a family of message classes that carry typed fields. Each enum keeps its
 * code in a final field, exposes it through getCode, and resolves an incoming integer through a
 * static fromCode switch that returns null for any code it does not list. Each message class
 * passes its MessageType to the shared Message base and assigns its own fields. Each one also
 * overrides toString to return describe(), so printing any message yields only its bracketed type
 * name. Most message constructors are protected, so instances come from subclasses or code in the
 * same package; PairingTypeMessage also offers a public no-argument constructor.
 */
package com.ralrovex.protocol;

import android.util.Log;

import com.ralrovex.common.GeoUtils;
import com.ralrovex.common.GpsFix;

public final class Messages {

    /**
     * Each constant's code here equals its position in the declaration (ERROR 0 through
     * PAIRINGUPDATE 21), but conversion still goes through getCode and fromCode, so reordering
     * constants would not change the integer values. A new type needs both a constant and a
     * matching case in fromCode, or fromCode will log it and return null.
     */
    public static enum MessageType {

        ERROR			    (0),
        OK				    (1),
        CLIENTVERSION 	    (2),
        GROUPCONFIG		    (3),
        PAIRING			    (4),
        REPAIRING			(5),
        JOINGROUP           (6),
        PAIRINGEND          (7),
        PAIRINGTYPE         (8),
        LOCATIONUPDATE      (9),
        LOCATIONUPDATEHISTORY (10),
        USERSTATUS          (11),
        REMOVEUSER          (12),
        GROUPDESTROYED      (13),
        TIMEOUT             (14),
        GEOPOINT            (15),
        GETUSERSTATUS       (16),
        LOGOUT              (17),
        EMERGENCY           (18),
        LOGINSTATUS         (19),
        ACTIVITYSTATUS      (20),
        PAIRINGUPDATE       (21);
        
        private final int code;

        private MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

      
        /**
         * Maps a received integer back to its constant with an explicit switch rather than
         * values()[code]. Out-of-range input such as 22 or -1 therefore falls through to the debug
         * log and a null result instead of throwing, and callers must handle that null.
         */
        public static MessageType fromCode(final int code) {
            
            switch (code) {            
                case 0: return ERROR;
                case 1:	return OK;
                case 2:	return CLIENTVERSION;
                case 3:	return GROUPCONFIG;
                case 4:	return PAIRING;
                case 5:	return REPAIRING;
                case 6:	return JOINGROUP;
                case 7:	return PAIRINGEND;
                case 8:	return PAIRINGTYPE;
                case 9: return LOCATIONUPDATE;
                case 10: return LOCATIONUPDATEHISTORY;
                case 11: return USERSTATUS;
                case 12: return 	REMOVEUSER;
                case 13: return	GROUPDESTROYED;
                case 14: return TIMEOUT;
                case 15: return GEOPOINT;      
                case 16: return GETUSERSTATUS;
                case 17: return LOGOUT;
                case 18: return EMERGENCY;
                case 19: return LOGINSTATUS;
                case 20: return ACTIVITYSTATUS;
                case 21: return PAIRINGUPDATE;
            }
            Log.d("TrackApp", "Unknown message id: " + code);
            return null;
        }
    }
    
    /**
     * The Uninitialised placeholder takes code -1, so ordinal and code differ by one (EasyTracker
     * has ordinal 1 but code 0); serialise with getCode, not ordinal().
     */
    public static enum ClientKind {
        Uninitialised(-1),   	
        EasyTracker	(0),		
        Safari	(1);        
                                                                        

        private final int code;

        private ClientKind(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

     
        /**
         * Unlisted codes return null without logging; for example, 2, which ClientType maps to
         * MML, gives null here.
         */
        public static ClientKind fromCode(final int code) {
            switch (code) {
                case -1: return Uninitialised;
                case 0:	return EasyTracker;
                case 1:	return Safari;
            }
            return null;
        }
    }
    /**
     * Shares codes -1, 0 and 1 with ClientKind and adds MML at 2. The two are separate enum types,
     * and carrying MML across through ClientKind.fromCode(2) yields null.
     */
    public static enum ClientType {
        Uninitialised(-1),	
        EasyTracker(0),		
        Safari(1),
        MML(2);

        private final int code;

        private ClientType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

     
        public static ClientType fromCode(final int code) {
            switch (code) {
                case -1: return Uninitialised;
                case 0:	return EasyTracker;
                case 1:	return Safari;
                case 2: return MML;
            }
            return null;
        }
    }
    public static enum ActivityMode {
            Uninitialised(-1),   	
            Interactive	(0),		
            Passive	(1);        
                                                 

            private final int code;

            private ActivityMode(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            /**
             * Resolves -1, 0 and 1 in declaration order; any other code, such as 2, returns null.
             */
            public static ActivityMode fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialised;
                    case 0:	return Interactive;
                    case 1:	return Passive;
                }
                return null;
            }
    }
    /**
     * Success is 0 and the other two results are 1 and 2, with -1 reserved for the Uninitialised
     * default, whose ordinal is 0.
     */
    public static enum LoginResult {
            Uninitialised(-1),
            Success	(0),		
            WrongProtocolVersion	(1),
            NotAuthorised (2);        
                                  

            private final int code;

            private LoginResult(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            public static LoginResult fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialised;
                    case 0:	return Success;
                    case 1: return WrongProtocolVersion;
                    case 2: return NotAuthorised;
                }
                return null;
            }
    }
    public static enum HelpType {
            Uninitialised(-1),
        HelpGPS(0),		
        HelpMap	(1),
        Assistance (2);        
                                 

            private final int code;

            private HelpType(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            /**
             * Resolves -1 to 2 only; any other value returns null, so a caller storing the result
             * in Emergency.helpType can end up with null.
             */
            public static HelpType fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialised;
                    case 0:	return HelpGPS;
                    case 1: return HelpMap;
                    case 2: return Assistance;
                }
                return null;
            }
    }
    /**
     * Initiated, Update and End take codes 0, 1 and 2 in declaration order, with -1 for
     * Uninitialised; Emergency carries one of these alongside its HelpType.
     */
    public static enum PairingState {
            Uninitialised(-1),
            Initiated(0),
            Update(1),
            End(2);
                                  

            private final int code;

            private PairingState(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            public static PairingState fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialised;
                    case 0 : return Initiated;
                    case 1 : return Update;
                    case 2: return End;
                }
                return null;
            }
    }
    /**
     * Create is declared before Update but has code 1 while Update has 0. Ordinal order
     * (Uninitialised 0, Create 1, Update 2, Remove 3) therefore does not match the codes, and
     * switching or sorting by ordinal instead of getCode would confuse Create and Update.
     */
    public static enum GeoPointOperation {
        Uninitialised(-1),      
        Create(1),      
        Update(0),
        Remove(2);
                                  

            private final int code;

            private GeoPointOperation(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            /**
             * Cases follow the codes, not the declaration order, so 0 resolves to Update and 1 to
             * Create.
             */
            public static GeoPointOperation fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialised;
                    case 0: return Update;
                    case 1: return Create;
                    case 2: return Remove;

                }
                return null;
            }
    }
    /**
     * Unlike the other enums here, the placeholder Uninitialized comes last with code 5 rather
     * than -1, and codes 0 to 5 match declaration order; fromCode(-1) therefore returns null.
     */
    public static enum UserStatus {
            Added(0),      
            Removed(1),
            Online(2),
            Offline(3),
            GPSOff(4),
            Uninitialized(5);

            private final int code;
                                   

            private UserStatus(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

         
            public static UserStatus fromCode(final int code) {
                switch (code) {
                    case 0: return Added;
                    case 1: return Removed;
                    case 2: return Online;
                    case 3: return Offline;
                    case 4: return GPSOff;
                    case 5: return Uninitialized;
                }
                return null;
            }
    }
    public static enum PairingMode {
        Uninitialized(-1),
        Create(0),
        Join(1),
        JoinJoin(2),
        Radar(3);

            private final int code;
                                   

            private PairingMode(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
         
            /**
             * Resolves -1 to 3; any other code, such as 4, returns null.
             */
            public static PairingMode fromCode(final int code) {
                switch (code) {
                    case -1: return Uninitialized;
                    case 0: return Create;
                    case 1: return Join;
                    case 2: return JoinJoin;
                    case 3: return Radar;
                }
                return null;
    }
}


/**
 * type is fixed at construction and drives describe(). payloadSize starts at 0 and has no setter here,
 * so only subclasses can change it.
 */
public static abstract class Message {
        protected final MessageType type;
        protected int payloadSize = 0;
        
        /**
         * Each subclass constructor passes its fixed MessageType here; a null type would make
         * describe() throw NullPointerException when it calls toString on it.
         */
        protected Message (final MessageType type){
                this.type = type;
           
        }
        
        public MessageType getType(){
            return this.type;
        }
        /**
         * Uses the enum constant's toString, which for these constants is its declared name, so a
         * LocationUpdate gives "[LOCATIONUPDATE]". No field values are included.
         */
        public String describe(){
             
                    return ("[" + this.type.toString() + "]");
                  
        }
      
        
        
        public int getPayloadSize(){
            return payloadSize;
        }
        @Override
        public String toString(){
            return describe();
        }
        
}

/**
 * Group id, name and role are public fields that the no-argument constructor leaves at 0, null and
 * 0, so the code that builds this message must assign them afterward.
 */
public static class JoinGroup extends Message {

       public long groupId;
       public String groupName;
       public short role;

       protected JoinGroup(){
           super(Messages.MessageType.JOINGROUP);   
	
        }

        @Override
        public String toString() {
            // Calls super.describe() directly, so the output stays the base bracketed type name
            // even if this class later overrides describe().
            return super.describe();
        }
}
    
/**
 * The constructor takes groupId, clientKind, config and timestamp in an order that differs from
 * the field declarations, so match arguments to the constructor by position.
 */
public static class GroupConfig extends Message {

      public long groupId;
      public long timestamp;
      public ClientKind clientKind;
      public short config;

       protected GroupConfig(final long groupId, final ClientKind clientKind, final short config, final long timestamp){
           super(Messages.MessageType.GROUPCONFIG);
           this.clientKind = clientKind;
           this.config = config;
           this.groupId = groupId;
           this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return super.describe();
        }

    }

/**
 * The field initialisers (0 and empty strings) are overwritten by the only constructor, so a null
 * name, nickname or photo argument is stored as null, not as an empty string.
 */
public static class UserStatusMessage extends Message {

      public UserStatus status;
      public long userId = 0;    
      public short role = 0;
      public String name = "";
      public String nickname = "";      
      public String photo = "";          
        protected UserStatusMessage(final UserStatus status, final short role, final long userId, final String name, final String nickname, final String photo){
           super(Messages.MessageType.USERSTATUS);
           this.status = status;
           this.role = role;     
           this.userId = userId;
           this.name = name;
           this.nickname = nickname;           
           this.photo = photo;
            
        }
        @Override
        public String toString() {
            return super.describe();
        }


}
/**
 * Carries only a user id, under the GETUSERSTATUS type, which is separate from the USERSTATUS type
 * used by UserStatusMessage.
 */
public static class GetUserStatus extends Message {
        public long  userId;
        protected GetUserStatus(long userId){
            super(Messages.MessageType.GETUSERSTATUS);
            this.userId = userId;
        }
        @Override
        public String toString() {
            return super.describe();
        }

}
public static class PairingTypeMessage extends Message {
        
        /**
         * The public no-argument form leaves groupId at 0 and mode null, so both must be set
         * before use; the protected form below sets them together.
         */
        public PairingTypeMessage(){
            super(Messages.MessageType.PAIRINGTYPE);
            
        }
        public long  groupId;
        public PairingMode mode;
        protected PairingTypeMessage(final long groupId, final PairingMode mode){
            super(Messages.MessageType.PAIRINGTYPE);
            this.groupId = groupId;
            this.mode = mode;
            
        }
        @Override
        public String toString() {
            return super.describe();
        }

}
/**
 * userId and location have package access and no constructor parameters, so only code in
 * com.ralrovex.protocol can set them; until then userId is 0 and location is null.
 */
public static class LocationUpdate extends Message {
        long userId;
        GpsFix location;
        protected LocationUpdate(){

            super(Messages.MessageType.LOCATIONUPDATE);
        }
        @Override
        public String toString() {
            return super.describe();
        }
}
/**
 * Mixes public fields (clientKind, latitude, longitude) with package-private ones (name,
 * pairingCode, expiry), so code outside the package can read only the public ones.
 */
public static class Pairing extends Message {        

    public ClientKind clientKind;
    public double latitude;
    public double longitude;
    String name;
    String pairingCode;
    short expiry;

        /**
         * expiry is a short, so a caller converting from an int must keep it within -32768 to
         * 32767 or the value wraps.
         */
        protected Pairing(ClientKind clientKind, final double latitude, final double longitude, final String name, final String pairingCode, final short expiry){


           super(Messages.MessageType.PAIRING);
           this.clientKind = clientKind;
           this.latitude = latitude;
           this.longitude = longitude;
           this.name = name;
           this.pairingCode = pairingCode;
           this.expiry = expiry;
        }

        @Override
        public String toString() {
            return super.describe();
        }


}

/**
 * Holds only coordinates, as raw doubles rather than a GpsFix; the constructor takes latitude
 * before longitude.
 */
public static class PairingUpdate extends Message {
    public double latitude;
    public double longitude;
    protected PairingUpdate(double latitude, double longitude) {
        super(MessageType.PAIRINGUPDATE);
        this.latitude = latitude;
        this.longitude = longitude;
    }
    @Override
    public String toString() {
        return super.describe();
    }
}

/**
 * Has no fields of its own, so the PAIRINGEND type alone distinguishes it, and describe() output
 * is its full description.
 */
public static class PairingEnd extends Message {



        protected PairingEnd(){


           super(Messages.MessageType.PAIRINGEND);
        }
        @Override
        public String toString() {
            return super.describe();
        }
}



public static class Logout extends Message {


        /**
         * Like PairingEnd, this carries nothing but its LOGOUT type.
         */
        protected Logout(){
           super(MessageType.LOGOUT);
        }

        @Override
        public String toString() {
            return super.describe();
        }

}
public static class Emergency extends Message {
        public long userId;
        public long groupId;
        public GpsFix location;

        public String message;
        public HelpType helpType;
        public PairingState pairingState;
        public int sequence;
        
        /**
         * The constructor takes userId, groupId, helpType, pairingState, message, location and
         * sequence, an order that differs from the field declarations; message and location come
         * after the two enums.
         */
        protected Emergency(long userId, long groupId, HelpType helpType, PairingState pairingState, String message, GpsFix location, int sequence){

            super(MessageType.EMERGENCY);
            this.userId = userId;
            this.groupId = groupId;
            this.helpType = helpType;
            this.pairingState = pairingState;
            this.message = message;
            this.location = location;
            this.sequence = sequence;
        }
        @Override
        public String toString() {
            return super.describe();
        }

    }
/**
 * The field initialisers give defaults such as Uninitialised for operation, but the constructor
 * overwrites every field, so passing null for operation stores null.
 */
public static class GeoPoint extends Message {

        public long   groupId = 0;       
        public String name = ""; 
        public long   time = 0;
        public GeoPointOperation operation = GeoPointOperation.Uninitialised;
        public GpsFix location;

        /**
         * Takes time before name, while the fields declare name before time.
         */
        protected GeoPoint(final long groupId, long time, String name, final GeoPointOperation operation, final GpsFix location ){
           super(Messages.MessageType.GEOPOINT);
           this.groupId = groupId;
           this.operation = operation;
           this.location = location;
           this.time = time;
           this.name = name;
        }

        @Override
        public String toString() {
            return super.describe();
        }

    }

/**
 * Only mode comes from the constructor; steps and duration are zeroed and must be assigned
 * afterward. steps is a short, so an int count above 32767 wraps when cast into it.
 */
public static class ActivityStatusMessage extends Message{
        public ActivityMode mode;
        public short steps;
        public int duration;
        protected ActivityStatusMessage(final ActivityMode mode){

            super(MessageType.ACTIVITYSTATUS);
            this.mode = mode;
            this.steps = 0;
            this.duration = 0;
        }
        @Override
        public String toString() {
            return super.describe();
        }
}
/**
 * Pairs the LoginResult with the protocol and app version numbers and a token string, all set by
 * the single constructor.
 */
public static class LoginStatus extends Message {

	    public LoginResult result;
	    public int protocolVersion;
        public int appVersion;
        public String token;

        protected LoginStatus(final LoginResult result, final int protocolVersion, final int appVersion, final String token){
            super(Messages.MessageType.LOGINSTATUS);
            this.result = result;
            this.protocolVersion = protocolVersion;
            this.appVersion = appVersion;
            this.token = token;
        }

        @Override
        public String toString() {
            return super.describe();
        }
    }


/**
 * Inside Messages, the simple name Error now refers to this class rather than java.lang.Error, so
 * code here that needs the built-in type must write it fully qualified.
 */
public static class Error extends Message {

        public int errorCode;

        protected Error ( final int errorCode){

           super(Messages.MessageType.ERROR);
           this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return super.describe();
        }

  }

public static class Ok extends Message {

        public int code = 0;

        /**
         * The field's initial 0 is always replaced by this constructor's argument.
         */
        protected Ok (final int code){

           super(Messages.MessageType.OK);
           this.code = code;
        }

        @Override
        public String toString() {
            return super.describe();
        }
  }
/**
 * The no-argument constructor sets none of the fields, so clientType, versionName and location
 * start null and versionCode and timestamp start at 0 until assigned; location has package access
 * only.
 */
public static class ClientVersion extends Message {

        public ClientType clientType;
        public String versionName;
        public int versionCode;
        public long timestamp;
        GeoUtils.LatLon location;

           protected ClientVersion(  ){

           super(Messages.MessageType.CLIENTVERSION);

        }

        @Override
        public String toString() {
            return super.describe();
        }
  }
}
