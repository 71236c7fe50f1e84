package com.prilenex.android.tasks;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;

import com.prilenex.android.mapping.App;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Utility class for miscellaneous task functions.
 *
 */
public class TasksUtil {
	public static TasksDto currentUserDto;
	public static final SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy");
	public static final SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss");
	
	public enum UiDialogTag {
		EXIT_ACTIVITY,
		PROJECT_LIST,
		USER_LIST,
		USER_GALLERY,
		PROGRESS,
		START_DATE,
		DUE_DATE,
		NEW_PROJECT,
		DELETE_TASK_INFO,
		RETRY_JOB,
		CONFIRM,
		BUSY
	}
	
	/**
	 * Locate and return a dto with an id value matching the received id.
	 * @return TasksDto with matching id, or null if match not found.
	 */
	public static TasksDto getDtoFromListById(final String id, final ArrayList<TasksDto> list) {
		if ((id!=null) && (list!=null)) {
			Iterator<TasksDto> it = list.iterator();
			while (it.hasNext()) {
				TasksDto itemDto = it.next();
				// Ids match ignoring case, and the first match wins.
				if (id.equalsIgnoreCase( itemDto.getId() ) 
					) {
					return itemDto;
				}
			}
		}
		return null;
	}
	
    /**
     * Locate and return a dto with a topic id matching the received topic id.
     * @return TasksDto with matching topic id, or null if match not found.
     */
    public static TasksDto getDtoFromListByTopicId(final String topicId, final ArrayList<TasksDto> list) {
        if ((topicId!=null) && (list!=null)) {
            Iterator<TasksDto> it = list.iterator();
            while (it.hasNext()) {
                TasksDto itemDto = it.next();
                // Topic ids match case-sensitively.
                if (topicId.equals( itemDto.get_x_mj_topic_id() ) 
                    ) {
                    return itemDto;
                }
            }
        }
        return null;
    }
	
	/**
	* add the received dto object to the received list and sort it, using synchronization.
	*/
	public static synchronized void addDtoToListSynchronized (final TasksDto dto, final ArrayList<TasksDto> list) {
		if ((dto != null) && (list != null)) {
			String id;
			id = dto.getId();
			if ((id != null) && (!id.trim().equalsIgnoreCase("")) ) {
				list.add(dto);
				Collections.sort(list);
			}
		}
	}
	
	/**
	 * Clears the adapter and fills it with one "name ~~ id" entry per dto, in list order.
	 */
	public static void loadDataFromListAlphabetically(ArrayAdapter<String> adapter, final ArrayList<TasksDto> list) {
		if ((adapter != null) && (list != null)) {
			adapter.clear();
			for (TasksDto dto : list) {
				// Each entry has the form "name  ~~ id", with two spaces before the tildes.
				adapter.add(dto.getName()+"  ~~ "+dto.getId());
			} 
		}
	}

	/**
	 * Emits a tone notification from the system.
	 * @param ctx calling context
	 */
	public static void beep(Context ctx) {
		// Any failure, such as no ringtone being available, is swallowed so the caller is never
		// interrupted.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(ctx, notification);
			r.play();
		}
		catch (Exception e) {
		}
	}

	public static ArrayList<TasksDto> getCacheList(App.TasksItemDtoType t) {
		switch(t) {
			case PROJECT:
				return App.projects;
			case TASK:
				return App.tasks;
			case USER:
				return App.users;
			default:
				return null;
		}
	}
	
	public static void setCacheList(App.TasksItemDtoType type, ArrayList<TasksDto> newList) {
		switch (type) {
			case PROJECT: {
				// The lock is the class lock, shared with the other cache list updates.
				synchronized (TasksUtil.class) {
					App.projects = newList;
				}
				break;
			}
			case TASK: {
				synchronized (TasksUtil.class) {
					App.tasks = newList;
				}
				break;
			}
			case USER: {
				synchronized (TasksUtil.class) {
					App.users = newList;
				}
				break;
			}
			default:
				break;
		}
	}
	
	public static void updateCacheData(App.TasksItemDtoType type, TasksDto dto) {
		// acquire the class lock, then locate the old dto in the current list and swap it
		synchronized( TasksUtil.class ) {
		ArrayList<TasksDto> list = getCacheList(type); 
		// Replaces the entry with the same id, ignoring case, or appends the dto. The list is not
		// re-sorted.
		TasksDto oldDto = TasksUtil.getDtoFromListById(dto.getId(), list);
			if (oldDto != null) {
				list.remove(oldDto);
			}
			list.add(dto);
		}
	}
	
	public static boolean cacheIsEmpty() {
		// Only the project cache is checked.
		return (App.projects.isEmpty());
	}

	public static boolean userCacheIsEmpty() {
		return (App.users.isEmpty());
	}
	
    /**
     * Replaces control characters in the received string.
     * 
     * @param s the string to clean
     * @return the string with control characters replaced by regular spaces, or an empty string for null.
     */
    public static String cleanString(String s) {
        // Each control character becomes one space, so "a\nb" becomes "a b" and the length is
        // unchanged.
        return (s == null) ? "" : s.replaceAll("\\p{Cntrl}", " ");
    }
    
    public static TasksDto getCurrentUser() {
        return currentUserDto;
    }
    
    public static void setCurrentUser(TasksDto someDto) {
        // Stores a copy, so later edits to someDto don't change the current user. someDto must not
        // be null.
        currentUserDto = new TasksDto(someDto);
    }

    /**
     * Checks whether the received string is non-null and not an empty string.
     * @return true if the above conditions are met, false if not.
     */
    public static boolean stringIsOk(String s) {
        // A string of only whitespace counts as not ok.
        return (s != null) && ( !s.trim().equalsIgnoreCase("") );
    }
}
