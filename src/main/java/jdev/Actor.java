package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all objects that show up on screen with sprites on GameMap.
 */
public class Actor {

	static final byte STATE_IDLE = 1;
	static final byte STATE_OBSTACLE = 5;
	static final byte STATE_FIXED = 6;
	static final byte STATE_COOLDOWN = 4;
	static final byte STATE_ATTACK = 3;
	static final byte STATE_PREPARE = 2;
	static final byte STATE_NONE = 0;

	public static final byte TYPE_TANK = 2;
	public static final byte TYPE_PROJECTILE = 4;
	public static final byte TYPE_INFANTRY = 1;
	public static final byte TYPE_STRUCTURE = 10;

	/** game map this sprite belongs to */
	protected GameMap game;

	byte type;

	public int halfWidth;
	public int halfHeight;

	/** Script run when the object has no level script of its own */
	static int[] defaultScript = { 273678753, 689963808, -1991245422 };
	
	/**
	 * state variables: 0,1 tile; 2,3 original tile; 4 counter; 6 frame;
	 * 7 animation index; 8 script index; 9 direction; 10 state; 11 wait
	 */
	protected byte[] state;

	/** x, y, delay */
	protected short[] position;

	/**
	 * Bit layout: 0-3 frame delay, 4-9 range, 10-15 step distance, 16-23 half width, 24-31 half
	 * height.
	 */
	protected int packedInfo;
	/** All the frames for all the possibilities the sprite can display */
	protected int[][] frames;
	protected int[] altFrames;
	
	protected boolean onScreen;
	protected boolean inView;
	
	/**
	 *  Create an actor, creating separate position and internal state 
	 *  data structures. 
	 */
	public Actor(GameMap map, int posSize, int stateSize ) {
		game = map;
		// Sizes of 0 or less fall back to 3 position entries and 12 state bytes.
		if( posSize <= 0 ) posSize = 3;
		if( stateSize <= 0 ) stateSize = 12;
		position = new short[ posSize ];//x,y,delay
		state =  new byte[ stateSize ];
		//por padrao nao tem frame
		state [7] = -1;
	}

	void handleKey(int key, boolean frameStepped) {}
	
	/**
	 * Initializes attributes associated with a game map.
	 */
	void init(int tx, int ty, int[][] objFrames, int packed, int cfg, byte schedule[] ) {
		// The original tile is kept in state 2 and 3 beside the current one.
		state[0] = state[2] = (byte)tx;
		state[1] = state[3] = (byte)ty;

		inView = false;
		altFrames = null;
		game.tileToPixel( state[2], state[3],position );
		state[8] = (byte)cfg;
		//invalidate frame at first
		state[7] = -1;

		if (objFrames != null)
		{
			packedInfo = packed;
			frames = objFrames;
			
			halfWidth = (packedInfo >> 16) & 0xff; //half object width
			halfHeight = (packedInfo >> 24) & 0xff; //half object height
			state[11] = 2;
		}
		position[2] = 0;
	}
	
	/** Desenha o quadro de animação atual */
	void paint(Graphics g, short[] vport) 
	{
		final int index = state[7];
		if (index < 0) 
			return;
		final int drawX = position[0] + game.viewState[ 6 ];
		final int drawY = position[1] + game.viewState[ 7 ];
		
		game.host.drawSpriteSet( g,
				frames[index], drawX, drawY, 
				Math.min( state[6], frames[index].length - 1 ), -1, 
				vport );
		
	}
	
	/** Desenha o quadro atual da animação alternativa, se existir */
	void paintLayer( Graphics g, short[] vport ) {
		if( altFrames != null )
		game.host.drawSpriteSet( g
				, altFrames, position[0] + game.viewState[ 6 ]
				, position[1] + game.viewState[ 7 ]
				,Math.min( state[ 6 ]
				, altFrames.length-1 ), -1, vport );
	}
	
	/** Converte a posição para o plano ortogonal */
	public int isoX(int x, int y) {
		// This is integer division truncating toward zero. For example, (8,4) maps to isoX 4 and
		// isoY 0.
		return (x + (y<<1)) / 4;
	}
	
	/** Get the transformed iso coordinate */
	public int getIsoX() {
		return isoX( position[0], position[1] );
	}

	/** Converte o Y para o plano ortogonal  */
	public int isoY(int x, int y) {
		return (x - (y<<1)) / 4;
	}
	
	/** Get the transformed iso coordinate */
	public int getIsoY() {
		return isoY( position[0], position[1] );
	}
	
	/** Ordena as 4 direções da mais direta para a mais oposta, de uma posição para outra */
	void fillDirections( byte[] dirList, int startX, int startY, int endX, int endY)
	{
		// The difference is end minus start. Direction 0 means positive iso Y, 2 negative Y, 3
		// positive X and 1 negative X. Slot 0 gets the best direction and slot 3 the opposite. On
		// a tie the X axis wins, and a zero difference counts as negative.
		final int sx = isoX(endX,endY), sy = isoY(endX,endY);
		final int ex = isoX(startX,startY), ey = isoY(startX,startY);
		int difX, difY;
		difX = sx - ex;
		difY = sy - ey;
		
		if( Math.abs(difY) > Math.abs(difX) )
		{
			if( difY > 0 ) 
			{ 
				dirList[0] = 0;
				dirList[3] = 2;
			}
			else 
			{ 
				dirList[0] = 2;
				dirList[3] = 0;
			}
			if( difX > 0 ) 
			{ 
				dirList[1] = 3;
				dirList[2] = 1;
			}
			else 
			{ 
				dirList[1] = 1;
				dirList[2] = 3;
			}
		}
		else
		{
			if( difX > 0 ) 
			{
				dirList[0] = 3;
				dirList[3] = 1;
			}
			else 
			{ 
				dirList[0] = 1;
				dirList[3] = 3;
			}
			if( difY > 0 ) 
			{ 
				dirList[1] = 0;
				dirList[2] = 2;
			}
			else 
			{ 
				dirList[1] = 2;
				dirList[2] = 0;
			}
		}
	}
	
	/** Ordena as direções da posição atual para a posição dada */
	void fillDirectionsAt( byte[] dirList, int x, int y )
	{
		fillDirections(dirList, position[0],position[1], x,y);
	}
	
	/** Encontra o ultimo frame */
	int[] lastFrame() 
	{
		if (frames == null) return null;
		return frames[frames.length - 1];
	}

	/** Chave de ordenação para desenho */
	int sortKey(int drawOrder) {
		// Below draw order 2, actors sort by pixel y. Otherwise the key is row*100+100-column, so
		// tile (3,2) gives 297, and rows dominate only while columns stay under 100.
		return (drawOrder<2)? position[1] :
				(state[ 1 ] * 100 + 100 - state[ 0 ]);
	}

	/** Obtem o alcance */
	int getRange() 
	{
		return (packedInfo >> 4) & 0x3f;
	}

	/**
	 * Test for collision between objects by the actual rectangle, without moving
	 * @param x,y ponto a ser colocado
	 * @return <b>true</b> True if the objects are colliding, false otherwise.
	 */
	boolean collidesWith( int x, int y, Actor b ) 
	{
		int hTile = halfWidth, vTile = halfHeight;
		int originX = isoX(position[0],position[1]);
		int otherX = isoX(x,y);
		int otherY = isoY(x,y);
		int originY = isoY(position[0],position[1]);

		if( frames == null ) //objetos sem animacao usam o tamanho do tile
		{
			// Frameless actors use half the tile size plus 2. A tile 24 wide gives a half width of
			// 14.
			hTile = (game.mapParams[10] >> 1) + 2;
			vTile = (game.mapParams[11] >> 1) + 2;
		}
		else if( isBlocked(false) )
			return false;
		
		short[] validArea = new short[]{ (short)(originX - hTile), (short)(originY - vTile)
				, (short)(originX + hTile), (short)(originY + vTile) };

		return GameCanvas.intersectRects( 
				new short[] { 
							(short)( otherX - b.halfWidth),(short)(otherY - b.halfHeight)
						,	(short)(otherX + b.halfWidth),(short)(otherY + b.halfHeight) }
					, validArea );
	}
	
	void takeDamage( int dmg )
	{
		
	}

	/** Nao pode ser tocado */
	boolean isBlocked( boolean nullAware ) 
	{
		// An actor cannot be touched while hidden or as an obstacle. With nullAware set, a range
		// of 6 or more also blocks.
		if (state[7] < 0) return true;
		if( state[10] == STATE_OBSTACLE )
			return true;
		final int range = getRange();
		if( nullAware && range >= 6 )
			return true;
		
		return false;
	}
	
	/**
	 * Verifica se o alvo esta na area de ataque, conforme o tipo de area
	 * e o alcance em passos.
	 */
	boolean inAttackRange( Actor a, int areaType, int radius )
	{
		final int margin = 12;
		final int diffX = a.position[0] - this.position[0];
		final int diffY = a.position[1] - this.position[1];
		final int dir = state[ 9 ];
		// Radius is counted in 24-pixel steps plus a 12-pixel margin. For example, radius 2
		// reaches 60 pixels.
		final int range = radius * 24;
		
		switch( areaType )
		{
			case 1: //de frente
				switch( dir )
				{
					case 0:
						return (diffX >= -margin && diffX <= margin)
								&& (diffY >= 0 && diffY <= range + margin);
					case 1:
						return (diffY >= -margin && diffY <= margin)
								&& (diffX >= 0 && diffX <= range + margin);
					case 2:
						return (diffX >= -margin && diffX <= margin)
								&& (diffY <= 0 && diffY >= -range - margin);
					case 3:
						return (diffY >= -margin && diffY <= margin)
								&& (diffX <= 0 && diffX >= -range - margin);
				}
				return true;
			case 2: //linha da direção
				switch( dir )
				{
					case 0:
					case 2:
						return (diffX >= -margin && diffX <= margin)
								&& (diffY >= -range - margin && diffY <= range + margin);
					case 1:
					case 3:
						return (diffY >= -margin && diffY <= margin)
								&& (diffX <= 0 && diffX >= -range - margin);
				}
				return true;
			case 4: //em volta
				// The area check caps |dx|+|dy| at 24 before the range test applies.
				if( Math.abs(diffX) + Math.abs(diffY) > margin * 2 ) return false;
				return Math.abs(diffX) <= range + margin
						&& Math.abs(diffY) <= margin + margin;
			case 5:
				return Math.abs(diffX) + Math.abs(diffY) <= range + margin;
		}
		return false;
	}
	
	/** Atualiza a visibilidade */
	boolean updateVisibility( short[] viewPort ) 
	{
		// Frameless actors are visible when their tile lies within viewState 2-5 widened by one
		// tile. Animated ones must also lie within cameraBounds and have their frame bounds meet the
		// viewport.
		boolean internal = state[ 7 ] >= 0 || frames == null;
		
		if (internal) {
			if( frames == null )
			{
				internal = state[0] >= game.viewState[2]-1 && state[0] < game.viewState[4]+1
				&& state[1] >= game.viewState[3]-1 && state[1] < game.viewState[5]+1;
				onScreen = internal;
			}
			else
			{
				internal = false;
				onScreen = ( state[0] >= game.cameraBounds[0]-1 && state[0] < game.cameraBounds[2]+1
						&& state[1] >= game.cameraBounds[1]-1 && state[1] < game.cameraBounds[3]+1 );
				if( onScreen )
				{
					short[] clip = new short[] {0,0,0,0};
					final int offsetX = position[0] + game.viewState[ 6 ];
					final int offsetY = position[1] + game.viewState[ 7 ];
					int[] curFrame = null;
					try { curFrame = frames[state[ 7 ]]; }
					catch( Exception e ) { System.out.println(state[ 7 ]); }
					if( curFrame != null )
					{
						final int modelIndex = Math.min( state[ 6 ], curFrame.length-1  );
						final int currentFrame = curFrame[ modelIndex ];
						game.host.unionBounds( offsetX, offsetY, currentFrame, clip, -1);
						internal = GameCanvas.intersectRects( viewPort, clip );
					}
				}
			}
		}
		if( inView != internal )
		{
			// A change of visibility sets bit 4 of dirtyFlags.
			game.dirtyFlags |= 4;
			inView = internal;
		}
		return internal;
	}

	/** Carrega posição e estados */
	void load(DataInputStream input) throws Exception 
	{
		// Loading must mirror save: the position array first, then the whole state array.
		position = (short[])game.host.readArray(input, 0, 2 );
		input.read( state );
	}

	/** Atualiza o quadro e o estado; com opc >= 0 executa o script do objeto */
	boolean tickAi( int opc, int key )
	{
		final int range = getRange();

		// With opc 0 or more, the tick only runs the script. An animated actor with range 0 runs
		// none. If state[8] is 0, defaultScript and textTable[0] are used.
		if( opc >= 0 )
		{
			if( range <= 0 && frames != null )
				return false;
			if( state[8] > 0 )
				return game.runScript( game.levelData[ state[8] ]
							, opc, game.getStoreValue(-1, state[8], 0, false) 
							, game.getStoreValue(-1, 0, 0, false), 
							game.textTable[ state[8] ], this );
			return game.runScript( defaultScript,
				    opc, 1, game.getStoreValue(-1, 0, 0, false),
					game.textTable[0], this );
		}
	
		boolean moved = false, dirChanged = false, frameDone = false;

		//atualiza o quadro padrao
		if ( (state[7] >= 0) && frames != null ) {
			int delay = packedInfo & 0xf;
			if( !(delay >= 2  && game.vars[0] % delay != 0) )
			{
				int lastFrame = frames[ state[7] ].length;
				// The cycle length is the longer of the current animation and altFrames.
				if( altFrames != null && lastFrame < altFrames.length ) lastFrame = altFrames.length;
				if (state[6] + 1 < lastFrame ) {
					state[6]++;
				} else {//animacao acabou
					state[6] = 0;
					frameDone = true;
				}
				game.dirtyFlags |= 1;
				moved = true;
			}
		}
		switch (state[10]) {
			case STATE_NONE:
				if( frames != null )
				{
					final int stepDistance = (packedInfo >> 10) & 0x3f;
					short[] coord = game.stepFrom( position[0], position[1], stepDistance, state[9] );
					short shiftX = coord[0];
					short shiftY = coord[1];
					Actor blocking = game.findSprite( shiftX, shiftY
							, (packedInfo>>16) & 0xff, (packedInfo>>24) & 0xff, this, true );
	
					if( blocking != null && blocking != this )
					{
						// For a range-0 actor, a frameless blocker, or one whose opcode-4 script
						// returns true, ends the tick without moving.
						if( range == 0 )
						{
							if( blocking.frames == null )
								return true;
							if( blocking.tickAi( GameMap.EVENT_INTERACT, 0 ) )
								return true;
						}
						else //vira para o jogador
						{
							byte[] order = new byte[]{0,0,0,0};
							fillDirectionsAt( order, game.player.position[0], game.player.position[1] );
							setAction( order[0], STATE_IDLE );
						}
						// For an actor with range, a frameless blocker does not stop the move.
						if( blocking.frames == null ) 
							blocking = null;
					}
					if( blocking == null ) //livre, movimenta
					{
						position[0] = shiftX;
						position[1] = shiftY;
						short[] cell = game.pixelToTile( position[0], position[1], null, true );
						state[0] = (byte)cell[0];
						state[1] = (byte)cell[1];
						if( range == 0 )
							game.centerView( position[0], position[1], false, false );
						game.dirtyFlags |= 2;
					}
				}
				if( frameDone && range != 0 )
					attackAction( range );
				break;

			case STATE_IDLE:
				if( frameDone )
				attackAction( range );
				break;
				
			case STATE_PREPARE:
				if( frameDone )
				attackAction( range );
				break;

			// state[4] counts down every tick. If attack frames end while it is above 0, the actor
			// cools down until it reaches 0, then attacks again.
			case STATE_ATTACK:
				if( state[4] > 0 )
					state[4]--;
				if( !frameDone )
					break;
				if( state[4] > 0 )
				{
					setAction( state[9], STATE_COOLDOWN );
					break;
				}
				if( range > 0 )
					attackAction( range );
				break;

			case STATE_COOLDOWN:
				if( state[4] > 0 )
				{
					state[4]--;
					break;
				}
				setAction( state[9], STATE_ATTACK );
				break;

			case STATE_OBSTACLE:
				if( frameDone )
					hide();
				break;

			default:
				break;
		}
		
		if( state[10] < 1 ) handleKey( key, moved );
		// position[2] is a delay. Reaching 0 fires opcode 8 once.
		if( position[2] > 0 )
		{
			position[2]--;
			if( position[2] <= 0 )
				return tickAi( GameMap.EVENT_TIMER, 0 );
		}
		
		return false;
	}

	/** Salva posição e estados */
	void save(DataOutputStream output) throws Exception 
	{
		game.host.writeArray( output, position, 2 );
	    output.write( state );
     }


	/** Seta direção e estado, e a animação correspondente */
	void setAction( int dir, int state ) 
	{
		if( dir > 3 ) dir = game.randomInt( 4 );
		this.state[ 9 ] = (byte)dir;
		this.state[ 10 ] = (byte)state;
		altFrames = null;
		if (frames == null) {
			this.state[ 7 ] = -1;
		} else {
			this.state[6] = 0;
			// Animations are grouped 4 per state, so the index is state*4+direction. For example,
			// STATE_ATTACK facing 2 gives 14.
			this.state[ 7 ] = 
				(byte)(this.state[ 10 ]*4+this.state[9]);
		}
	}
	
	/** Escolhe a proxima ação depois de uma animação */
	void attackAction( int range )
	{
		if( frames == null ) return;
		
			switch( range )
			{
				default:
				{
					if( inView )
					{
						// state[11] makes an in-view actor wait that many calls before searching
						// for a free step toward the player. It is reset to 2 only when out of
						// view.
						if( state[ 11 ] <= 0 ) //procura uma direção livre em direção ao jogador
						{
							byte[] order = new byte[]{0,0,0,0};
							fillDirectionsAt( order, game.player.position[0], game.player.position[1] );
							final int stepDistance = (packedInfo >> 10) & 0x3f;
							for( int i = 0; i < order.length; i++ )
							{
								short[] coord = game.stepFrom( position[0], position[1], stepDistance, order[i] );
								short shiftX = coord[0];
								short shiftY = coord[1];
								
								Actor blocking = game.findSprite( shiftX, shiftY
										, (packedInfo>>16) & 0xff, (packedInfo>>24) & 0xff
										, this,true );
		
								// The player and hidden actors do not block the chosen step.
								if( blocking == null || blocking == game.player || blocking.state[7] < 0 )
								{
									setAction( order[i], STATE_NONE );
									return;
								}
							}
						}
						else
						{
							state[ 11 ]--;
						}
					}
					else
					{
						setAction( state[ 9 ]
						         , STATE_ATTACK );
						state[11] = 2;
					}
					break;
				}
			}
	}

	/** Esconde a animação */
	void hide()
	{
		state[7] = -1;
	}
	
	void onEvent(int event)
	{
	}
}
