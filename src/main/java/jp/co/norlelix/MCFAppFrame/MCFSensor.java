/*
 * Gathers key, gamepad-axis and touch input from Android events into bitmask and coordinate
 * fields, and turns them into per-frame press and release edges. handleKey, handleAnalogKey and
 * handleMotion write the "now" masks and positions as events arrive; updateInput, called once per
 * frame, compares them with the previous frame and then rolls the current state into "last".
 * getIntArray copies everything into one fixed 37-int layout. The event handlers, setters,
 * updateInput and getIntArray are synchronized on the instance, so an event can't land halfway
 * through a frame update or copy. Touch pointers are mapped by pointer id onto four slots, and a
 * slot's index is its bit in every touch mask.
 */
package jp.co.norlelix.MCFAppFrame;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MCFSensor {
	private static final String SUBTAG = "[MySensor]";
	private static final String	TAG = "MCFLib";
	private static final boolean D = false;
	private static final boolean I = false;
	private static final boolean V = false;

	/**
	 * Multiplier that turns an axis value into an int: full deflection 1.0 gives 4096, and 0.5
	 * gives 2048.
	 */
	private static final float	analog_geta = 4096.0f;
	
	/**
	 * Bit positions in the key masks; KEY_BIT_NONE marks an unmapped keycode and is never shifted
	 * into a mask.
	 */
	private static final int KEY_BIT_NONE		= -1;
	private static final int KEY_BIT_UP			= 0;
	private static final int KEY_BIT_DOWN		= 1;
	private static final int KEY_BIT_LEFT		= 2;
	private static final int KEY_BIT_RIGHT		= 3;
	private static final int KEY_BIT_A			= 4;
	private static final int KEY_BIT_B			= 5;
	private static final int KEY_BIT_X			= 6;
	private static final int KEY_BIT_Y			= 7;
	private static final int KEY_BIT_START		= 8;
	private static final int KEY_BIT_SELECT		= 9;
	private static final int KEY_BIT_L1			= 10;
	private static final int KEY_BIT_L2			= 11;
	private static final int KEY_BIT_L3			= 12;
	private static final int KEY_BIT_R1			= 13;
	private static final int KEY_BIT_R2			= 14;
	private static final int KEY_BIT_R3			= 15;
	private static final int KEY_BIT_BACK		= 16;
	private static final int KEY_BIT_MODE		= 17;
	private static final int KEY_BIT_MENU		= 18;

						
	/**
	 * Number of touch slots; it sizes the per-slot arrays and limits slot bits to 0..3, while
	 * getIntArray copies exactly four entries per array.
	 */
	public final int MAX_TOUCH_PTR 	= 4;

	//現在のDPADキーの状態
	public int		key_now_b;
	//以前のDPADキーの状態
	public int		key_last_b;
	//押された時
	public int		key_on_b;
	//離された時
	public int		key_off_b;

	//最大ポインタ数
	public int		touch_ptr_max;
	//現在押されているポインタ数
	public int		touch_count;
	//最後に操作されたポインタのインデックス
	public int		touch_last_ptr;
	
	//現在のPOINTBITS
	public int		touch_now_b;
	//前のPOINTBITS
	public int		touch_last_b;
	//押された時
	public int		touch_on_b;
	//離された時
	public int		touch_off_b;
	//押されながら移動した
	public int		touch_moving_b;
	//移動した
	public int		touch_move_b;

	//最大X
	public int		touch_max_x;
	//最大Y
	public int		touch_max_y;
	
	//押されたX
	public int[]	touch_start_x = new int[MAX_TOUCH_PTR];
	//押されたY
	public int[]	touch_start_y = new int[MAX_TOUCH_PTR];

	//移動後のX
	public int[]	touch_move_x = new int[MAX_TOUCH_PTR];
	//移動後のY
	public int[]	touch_move_y = new int[MAX_TOUCH_PTR];
	
	//タッチID
	public int[]	touch_id = new int[MAX_TOUCH_PTR];
	
	//タッチのオフセット
	public int		touch_offset_x;
	/**
	 * Both offsets are subtracted from every raw touch coordinate in handleMotion and are set
	 * through setPosXY.
	 */
	public int		touch_offset_y;
	
	//アナログスティック
	public int[]	analog_stick_x = new int[2];
	/**
	 * Index 0 of the stick arrays is filled from AXIS_X/AXIS_Y and index 1 from AXIS_Z/AXIS_RZ.
	 */
	public int[]	analog_stick_y = new int[2];
	/**
	 * Index 0 holds the left trigger and index 1 the right trigger, scaled like the sticks.
	 */
	public int[]	analog_btn = new int[2];
	
	/**
	 * Returned by getIntArray and refilled on each call, so a caller that keeps the values across
	 * calls must copy them.
	 */
	public int[] 	sensorArray = new int[37];
	
	/**
	 * A slot whose id is -1 is free; handleMotion treats any id of 0 or more as taken.
	 */
	public MCFSensor() {
		for( int i = 0; i < MAX_TOUCH_PTR; i++ ) {
			touch_id[i] = -1;	//使用可
		}
	}
	
	synchronized public void setMaxXY( int x, int y ) {
		touch_max_x = x;
		touch_max_y = y;
	}
	public int getMaxX(){
		return touch_max_x;
	}
	public int getMaxY(){
		return touch_max_y;
	}
	
	synchronized public void setPosXY( int x, int y ) {
		touch_offset_x = x;
		touch_offset_y = y;
	}
	
	/**
	 * Layout: 0-14 the scalar key and touch fields, 15-30 start and move coordinates in blocks of
	 * four slots, 31-36 sticks and triggers.
	 */
	synchronized public int[] getIntArray() {
		sensorArray[  0] = key_now_b;
		sensorArray[  1] = key_last_b;
		sensorArray[  2] = key_on_b;
		sensorArray[  3] = key_off_b;
		sensorArray[  4] = touch_ptr_max;
		sensorArray[  5] = touch_count;
		sensorArray[  6] = touch_last_ptr;
		sensorArray[  7] = touch_now_b;
		sensorArray[  8] = touch_last_b;
		sensorArray[  9] = touch_on_b;
		sensorArray[ 10] = touch_off_b;
		sensorArray[ 11] = touch_moving_b;
		sensorArray[ 12] = touch_move_b;
		sensorArray[ 13] = touch_max_x;
		sensorArray[ 14] = touch_max_y;
		sensorArray[ 15] = touch_start_x[0];
		sensorArray[ 16] = touch_start_x[1];
		sensorArray[ 17] = touch_start_x[2];
		sensorArray[ 18] = touch_start_x[3];
		sensorArray[ 19] = touch_start_y[0];
		sensorArray[ 20] = touch_start_y[1];
		sensorArray[ 21] = touch_start_y[2];
		sensorArray[ 22] = touch_start_y[3];
		sensorArray[ 23] = touch_move_x[0];
		sensorArray[ 24] = touch_move_x[1];
		sensorArray[ 25] = touch_move_x[2];
		sensorArray[ 26] = touch_move_x[3];
		sensorArray[ 27] = touch_move_y[0];
		sensorArray[ 28] = touch_move_y[1];
		sensorArray[ 29] = touch_move_y[2];
		sensorArray[ 30] = touch_move_y[3];

		sensorArray[ 31] = analog_stick_x[0];
		sensorArray[ 32] = analog_stick_x[1];
		sensorArray[ 33] = analog_stick_y[0];
		sensorArray[ 34] = analog_stick_y[1];
		sensorArray[ 35] = analog_btn[0];
		sensorArray[ 36] = analog_btn[1];
		return sensorArray;
	}
	
	/**
	 * Edges come from now against last: with last 0b0101 and now 0b0110, the on mask is 0b0010 and
	 * the off mask 0b0001. touch_move_b takes the moving bits before they are cleared, so it
	 * reports only moves since the previous update.
	 */
	synchronized public void updateInput()
	{
		key_on_b  =  key_now_b & ~key_last_b;
		key_off_b = ~key_now_b &  key_last_b;
		touch_on_b  = touch_now_b & ~touch_last_b;
		touch_off_b = ~touch_now_b & touch_last_b;
		
		touch_move_b = touch_moving_b;

		// last_ptr ends as the lowest slot that was pressed, released or moved this frame, or -1
		// if none was.
		int cnt = 0;
		int last_ptr = -1;
		for( int i = 0; i < MAX_TOUCH_PTR; i++ ) {
			if( (touch_now_b & (1<<i)) != 0 ) cnt++;

			if( last_ptr < 0 && (
					(touch_on_b   & (1<<i)) != 0 ||
					(touch_off_b  & (1<<i)) != 0 ||
					(touch_moving_b  & (1<<i)) != 0
					)) {
				last_ptr = i;
			}
		}

		// The roll into the "last" fields must come after the edge masks are computed from them.
		key_last_b = key_now_b;
		touch_ptr_max  = MAX_TOUCH_PTR;
		touch_count    = cnt;
		touch_last_b = touch_now_b;
		touch_moving_b  = 0;
		touch_last_ptr = last_ptr;

		//戻るキーは数フレーム後に自動で離す
		if(back_key_cnt>0){
			back_key_cnt--;
			if(back_key_cnt==0){
				key_now_b &= ~(1<<KEY_BIT_BACK);
			}
		}
	}

	private int back_key_cnt=0;
	
	/**
	 * Returns 1 for a mapped keycode and 0 otherwise. A down sets the bit and an up clears it; any
	 * other action leaves the mask as is but still returns 1. Several keycodes share a bit, so
	 * releasing any one of them clears it.
	 */
	synchronized public int handleKey(KeyEvent event)
	{
		int ret=1;
		int key_bit = KEY_BIT_NONE;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		int metakey = event.getMetaState();
		@SuppressWarnings("unused")
		int count = event.getRepeatCount();

		switch ( keycode ){
			case KeyEvent.KEYCODE_DPAD_UP:		key_bit = KEY_BIT_UP;		break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	key_bit = KEY_BIT_DOWN;		break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	key_bit = KEY_BIT_LEFT;		break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	key_bit = KEY_BIT_RIGHT;	break;
			case KeyEvent.KEYCODE_DPAD_CENTER:	key_bit = KEY_BIT_A;		break;
			case KeyEvent.KEYCODE_4:			key_bit = KEY_BIT_A;		break;
			case KeyEvent.KEYCODE_5:			key_bit = KEY_BIT_X;		break;
			case KeyEvent.KEYCODE_6:			key_bit = KEY_BIT_L1;		break;
			case KeyEvent.KEYCODE_7:			key_bit = KEY_BIT_B;		break;
			case KeyEvent.KEYCODE_8:			key_bit = KEY_BIT_Y;		break;
			case KeyEvent.KEYCODE_9:			key_bit = KEY_BIT_R1;		break;
			case KeyEvent.KEYCODE_BUTTON_L1:	key_bit = KEY_BIT_L1;		break;
			case KeyEvent.KEYCODE_BUTTON_L2:	key_bit = KEY_BIT_L2;		break;
			case KeyEvent.KEYCODE_BUTTON_R1:	key_bit = KEY_BIT_R1;		break;
			case KeyEvent.KEYCODE_BUTTON_R2:	key_bit = KEY_BIT_R2;		break;
			case KeyEvent.KEYCODE_MENU:			key_bit = KEY_BIT_MENU;		break;
			case KeyEvent.KEYCODE_BUTTON_MODE:
			case KeyEvent.KEYCODE_BUTTON_1:		key_bit = KEY_BIT_MODE;		break;

			case KeyEvent.KEYCODE_BACK:	//Android標準
				// Only a meta state exactly equal to META_ALT_ON maps back to B, with no
				// auto-release; any other meta combination takes the back branch.
				if(metakey==KeyEvent.META_ALT_ON){
					key_bit = KEY_BIT_B;
				}else{
					key_bit = KEY_BIT_BACK;
					if(action==KeyEvent.ACTION_DOWN){
						back_key_cnt=3;
					}else if(action==KeyEvent.ACTION_UP){
						back_key_cnt=0;
					}	
				}
				break;	//戻るキー
			case KeyEvent.KEYCODE_BUTTON_A:		key_bit = KEY_BIT_A;		break;
			case KeyEvent.KEYCODE_BUTTON_B:		key_bit = KEY_BIT_B;		break;
			case KeyEvent.KEYCODE_BUTTON_X:		key_bit = KEY_BIT_X;		break;
			case KeyEvent.KEYCODE_BUTTON_Y:		key_bit = KEY_BIT_Y;		break;
			case KeyEvent.KEYCODE_BUTTON_START:	key_bit = KEY_BIT_START;  	break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:key_bit = KEY_BIT_SELECT; 	break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:key_bit = KEY_BIT_L3; 		break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:key_bit = KEY_BIT_R3;		break;
			default: break;
		}
		if( key_bit != KEY_BIT_NONE ) {
			if(	action == KeyEvent.ACTION_DOWN )	{
				key_now_b |= (1<<key_bit);
			}else if(	action == KeyEvent.ACTION_UP ) {
				key_now_b &= ~(1<<key_bit);
			}
			ret = 1;
	    }else{
	    	ret = 0;
	    }
		return ret;
	}

	synchronized public int handleAnalogKey(MotionEvent event)
	{
		// Below API 12 nothing is read; the method always returns 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Reads pointer 0's value for every axis id from 0 through AXIS_GENERIC_16.
			for( int k = 0; k <= MotionEvent.AXIS_GENERIC_16; k++ ){
				//均等割りされた-1〜+1の値
				float value = event.getAxisValue(k,0);
				// Values strictly between -0.1 and 0.1 become 0, so a small drift reports 0 and
				// releases both hat bits.
				if( -0.1f < value && value < 0.1f ) value = 0;

				switch (k){
					case MotionEvent.AXIS_X :				analog_stick_x[0] = (int)(analog_geta * value);				break;
					case MotionEvent.AXIS_Y :				analog_stick_y[0] = (int)(analog_geta * value);				break;
					case MotionEvent.AXIS_Z :				analog_stick_x[1] = (int)(analog_geta * value);				break;
					case MotionEvent.AXIS_RZ :				analog_stick_y[1] = (int)(analog_geta * value);				break;
					// A negative value sets UP and clears DOWN, a positive one sets DOWN and
					// clears UP, and 0 clears both.
					case MotionEvent.AXIS_HAT_Y :
						int key_bit = KEY_BIT_NONE;
						if( value < 0 ) key_bit = KEY_BIT_UP;
						if( value > 0 ) key_bit = KEY_BIT_DOWN;
						if( value >= 0 ) key_now_b &= ~(1<<KEY_BIT_UP);
						if( value <= 0 ) key_now_b &= ~(1<<KEY_BIT_DOWN);
						if( key_bit != KEY_BIT_NONE ){
							key_now_b |= (1<<key_bit);
						}
						break;
		
					case MotionEvent.AXIS_HAT_X :
						int key_bit2 = KEY_BIT_NONE;
						if( value < 0 ) key_bit2 = KEY_BIT_LEFT;
						if( value > 0 ) key_bit2 = KEY_BIT_RIGHT;
						if( value >= 0 ) key_now_b &= ~(1<<KEY_BIT_LEFT);
						if( value <= 0 ) key_now_b &= ~(1<<KEY_BIT_RIGHT);
						if( key_bit2 != KEY_BIT_NONE ) {
							key_now_b |= (1<<key_bit2);
						}
						break;
		
					case MotionEvent.AXIS_LTRIGGER :
						analog_btn[0] = (int)(analog_geta * value);
						// The analog value is stored either way, but the digital bit needs more
						// than 0.3: at 0.25, analog_btn holds 1024 and the L2 bit is cleared.
						if( value > 0.3f ){
							key_now_b |= (1<<KEY_BIT_L2);
						}else{
							key_now_b &= ~(1<<KEY_BIT_L2);
						}
						break;
						
					case MotionEvent.AXIS_RTRIGGER :
						analog_btn[1] = (int)(analog_geta * value);
						if( value > 0.3f ){
							key_now_b |= (1<<KEY_BIT_R2);
						}else{
							key_now_b &= ~(1<<KEY_BIT_R2);
						}
						break;
	
					default:
						break;
				}
			}//for
		}
		return 0;
	}
	
	/**
	 * The action word carries both the pointer index and the action: 0x0105 gives index 1 and
	 * ACTION_POINTER_DOWN. Only the first four pointers are visited, and an event whose action
	 * index is 4 or more is ignored.
	 */
	synchronized public void handleMotion(MotionEvent event)
	{
		int action = event.getAction();
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		action &= MotionEvent.ACTION_MASK;

		int ptr_cnt = event.getPointerCount();
		if( ptr_cnt > MAX_TOUCH_PTR ) ptr_cnt = MAX_TOUCH_PTR;

		if( index < MAX_TOUCH_PTR )
		{
			for( int i = 0; i < ptr_cnt; i++ ){
				int id = event.getPointerId(i);
				int x = (int)event.getX(i);
				int y = (int)event.getY(i);

				x -= touch_offset_x;
				y -= touch_offset_y;

				switch( action ) {
					// A known id moves its slot and marks it moving. An unknown id takes the first
					// free slot as a fresh touch with start equal to position and no moving bit.
					// With no free slot the pointer is dropped.
					case MotionEvent.ACTION_MOVE :
						{
							//すでに割り当てられているIDの矩形を移動する
							int j = 0;
							while( j < MAX_TOUCH_PTR ) {
								if( id == touch_id[j] ) break;
								j++;
							}
							if( j < MAX_TOUCH_PTR ){
								// This break leaves the switch only, so an unchanged position sets
								// no moving bit and the loop goes on with the next pointer.
								if( touch_move_x[j] == x && touch_move_y[j] == y ) break;
								touch_move_x[j] = x;
								touch_move_y[j] = y;
								touch_now_b  |= (1 << j);							
								touch_moving_b  |= (1 << j);							
							}else{
								//移動命令でも、まず矩形を割り当てる
								j = 0;
								while( j < MAX_TOUCH_PTR && touch_id[j] >= 0 ) j++;
                      			
								if( j < MAX_TOUCH_PTR ){
									touch_id[j] = id;
									touch_move_x[j] = x;
									touch_move_y[j] = y;

									touch_start_x[j] = x;
									touch_start_y[j] = y;
									touch_now_b  |= (1 << j);
									touch_moving_b  &= (~(1 << j));
								}
							}
						}
						break;					
					// A down for an id that already holds a slot is treated like a move to the new
					// position.
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						//まず割り当て済みのIDを探す
						int j = 0;
						while( j < MAX_TOUCH_PTR ) {
							if( id == touch_id[j] ) break;
							j++;
						}
						if( j < MAX_TOUCH_PTR ){
							//既に割り当てられているので移動
							//移動判定
							if( touch_move_x[j] == x && touch_move_y[j] == y ) break;
							touch_move_x[j] = x;
							touch_move_y[j] = y;
							touch_now_b  |= (1 << j);							
							touch_moving_b  |= (1 << j);							
						}else{
							//新規入力は新しい配列を設定する
							j = 0;
							while( j < MAX_TOUCH_PTR && touch_id[j] >= 0 ) j++;

							if( j < MAX_TOUCH_PTR ){
								touch_id[j] = id;
								touch_move_x[j] = x;
								touch_move_y[j] = y;

								touch_start_x[j] = x;
								touch_start_y[j] = y;
								touch_now_b  |= (1 << j);
								touch_moving_b  &= (~(1 << j));
							}
						}
					}
					break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP :
						{
							// Only the pointer named by the action index frees its slot; the other
							// pointers in the event are kept. A cancel frees every pointer's slot.
							if( i == index || action == MotionEvent.ACTION_CANCEL ) {
								//まず離されたIDを探し、配列を削除する
								int j = 0;
								while( j < MAX_TOUCH_PTR ) {
									if( id == touch_id[j] ) break;
									j++;
								}
								if( j < MAX_TOUCH_PTR ){
									// The slot is freed only while its bit is set. If the final
									// position differs, the moving bit is also set, so the next
									// update reports the release and the move together.
									if( (touch_now_b & (1 << j)) != 0 ) {
										touch_id[j] = -1;
										touch_now_b  &= (~(1 << j));
										//移動判定
										if( touch_move_x[j] != x || touch_move_y[j] != y ) {
											touch_move_x[j] = x;
											touch_move_y[j] = y;
											touch_moving_b  |= (1 << j);
										}
									}
								}
							}
							// When the event holds a single pointer, every touch bit is cleared
							// and every slot freed, whichever pointer lifted; the 32-bit loop
							// simply empties touch_now_b.
							if( ptr_cnt == 1 ){ //最後の時は全て離す
								{
									for( int j = 0; j < 32; j++ ) {
										if( touch_now_b == 0 ) break;
										if( (touch_now_b & (1 << j)) != 0 ) {
											touch_now_b  &= (~(1 << j));
										}
									}
									for( int j = 0; j < MAX_TOUCH_PTR; j++ ){
										touch_id[j] = -1;	//使用可
									}
								}
							}
						}							
						break;
				}
			}
		}
	}
}
