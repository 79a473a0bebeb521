/*
 * Stand-in for the ETL engine's native layer, libjds: not the engine itself. Each native method of
 * com.zalbemex.jds hands its arguments to a static method of the stand-in engine class,
 * com.zalbemex.jds.Engine (stubs/com/zalbemex/jds/Engine.java), and returns its answer; it holds no
 * engine logic. An exception thrown by the engine class stays pending and reaches the Java caller.
 */
#include <jni.h>

#define STRING "Ljava/lang/String;"
#define CONTEXT jbyteArray context
#define COLUMN_ARGUMENTS CONTEXT, jint linkIndex, jint linkType, jint index
#define ROW_ARGUMENTS CONTEXT, jint linkIndex, jobjectArray values
#define PROPERTY_ARGUMENTS CONTEXT, jint linkIndex, jstring propertyName
#define LOG_ARGUMENTS CONTEXT, jstring message, jstring sourceLocation, jstring systemStatus
#define NATIVE(type, owner, name, ...) \
	JNIEXPORT type JNICALL Java_com_zalbemex_jds_##owner##_##name(JNIEnv *env, jclass owner, __VA_ARGS__)
/* Calls the engine's static method of that name and signature; kind is Int, Boolean, Object or Void. */
#define CALL(kind, name, signature, ...) \
	(*env)->CallStatic##kind##Method(env, engine(env), \
		(*env)->GetStaticMethodID(env, engine(env), name, signature), __VA_ARGS__)

static jclass engine(JNIEnv *env)
{
	return (*env)->FindClass(env, "com/zalbemex/jds/Engine");
}

/* InternalStage: links are typed 1 input, 2 output, 3 reference, as InternalLink.getType. */

#define LINK_COUNT(name, linkType) NATIVE(jint, InternalStage, name, CONTEXT) \
	{ return CALL(Int, "linkCount", "([BI)I", context, linkType); }

LINK_COUNT(getInputLinkCount, 1)
LINK_COUNT(getOutputLinkCount, 2)
LINK_COUNT(getReferenceLinkCount, 3)

NATIVE(jstring, InternalStage, getProperty, CONTEXT, jstring propertyName)
{
	return (jstring) CALL(Object, "stageProperty", "([B" STRING ")" STRING, context, propertyName);
}

NATIVE(jstring, InternalStage, getUserProperties, CONTEXT)
{
	return (jstring) CALL(Object, "userProperties", "([B)" STRING, context);
}

NATIVE(jboolean, InternalStage, isJobStopped, CONTEXT)
{
	return CALL(Boolean, "jobStopped", "([B)Z", context);
}

/* InternalLink */

NATIVE(jstring, InternalLink, getName, CONTEXT, jint index, jint linkType)
{
	return (jstring) CALL(Object, "linkName", "([BII)" STRING, context, index, linkType);
}

NATIVE(jint, InternalLink, getColumnCount, CONTEXT, jint index, jint linkType)
{
	return CALL(Int, "columnCount", "([BII)I", context, index, linkType);
}

/* InternalColumn: the engine reads the attribute named by key. */

NATIVE(jstring, InternalColumn, getName, COLUMN_ARGUMENTS)
{
	return (jstring) CALL(Object, "columnName", "([BIII)" STRING, context, linkIndex, linkType, index);
}

#define COLUMN(type, name, kind, method, result, key) NATIVE(type, InternalColumn, name, COLUMN_ARGUMENTS) \
	{ return (type) CALL(kind, method, "([BIII" STRING ")" result, \
		context, linkIndex, linkType, index, (*env)->NewStringUTF(env, key)); }

COLUMN(jstring, getDerivation, Object, "columnText", STRING, "derivation")
COLUMN(jstring, getDataElementName, Object, "columnText", STRING, "dataElement")
COLUMN(jstring, getDescription, Object, "columnText", STRING, "description")
COLUMN(jint, getNativeType, Int, "columnNumber", "I", "nativeType")
COLUMN(jint, getSQLType, Int, "columnNumber", "I", "sqlType")
COLUMN(jint, getSQLPrecision, Int, "columnNumber", "I", "precision")
COLUMN(jint, getSQLScale, Int, "columnNumber", "I", "scale")
COLUMN(jint, getSQLDisplayWidth, Int, "columnNumber", "I", "displayWidth")
COLUMN(jboolean, isKey, Boolean, "columnFlag", "Z", "key")
COLUMN(jboolean, nullAllowed, Boolean, "columnFlag", "Z", "nullAllowed")

/* InputLink, OutputLink and ReferenceLink */

#define READ_ROW(owner, name, linkType) NATIVE(jint, owner, name, ROW_ARGUMENTS) \
	{ return CALL(Int, "readRow", "([BII[Ljava/lang/Object;)I", context, linkIndex, linkType, values); }
#define WRITE_ROW(owner, linkType) NATIVE(void, owner, putOutRow, ROW_ARGUMENTS) \
	{ CALL(Void, "writeRow", "([BII[Ljava/lang/Object;)V", context, linkIndex, linkType, values); }
#define LINK_PROPERTY(owner, linkType) NATIVE(jstring, owner, getProperty, PROPERTY_ARGUMENTS) \
	{ return (jstring) CALL(Object, "linkProperty", "([BII" STRING ")" STRING, \
		context, linkIndex, linkType, propertyName); }

READ_ROW(InputLink, getInRow, 1)
READ_ROW(ReferenceLink, getKeyRow, 3)
WRITE_ROW(OutputLink, 2)
WRITE_ROW(ReferenceLink, 3)
LINK_PROPERTY(InputLink, 1)
LINK_PROPERTY(OutputLink, 2)
LINK_PROPERTY(ReferenceLink, 3)

NATIVE(jboolean, OutputLink, isRejectLink, CONTEXT, jint linkIndex)
{
	return CALL(Boolean, "rejectLink", "([BI)Z", context, linkIndex);
}

/* InternalLog: the level is the InternalLog priority, 0 debug to 5 fatal. */

#define LOG(name, level) NATIVE(void, InternalLog, name, LOG_ARGUMENTS) \
	{ CALL(Void, "log", "([BI" STRING STRING STRING ")V", context, level, message, sourceLocation, systemStatus); }

LOG(debug, 0)
LOG(trace, 1)
LOG(info, 2)
LOG(warn, 3)
LOG(error, 4)
LOG(fatal, 5)
