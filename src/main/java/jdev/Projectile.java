package jdev;

public class Projectile extends Actor {

	boolean skipNextMove;
	int damage;
	/** Alvo */
	Actor target;
	/** Limite em coordenadas isometricas */
	short boundX,boundY;
	byte kind;
	int pendingAction;
	
	public Projectile( GameMap game, int x, int y, Actor target, int kind, int dir ) 
	{
		super( game, 0, 0 );
		this.kind = (byte)kind;
		short[] cell = game.pixelToTile( x, y, null, true );
		this.target = target;
		
		byte tileSet = game.tileSets[ 1 ][ kind + 1 ];
		int layerTag = game.host.layerTags[ tileSet ];
		int[][] objFrames = game.host.layerFrames[ tileSet ];
		
		init( (byte)cell[0], (byte)cell[1], objFrames, layerTag, 0, null );
		
		setAction( dir, STATE_NONE );
		// init recomputes position from the tile, so the exact pixel start is restored afterwards.
		position[ 0 ] = (short)x;
		position[ 1 ] = (short)y;
		type = TYPE_PROJECTILE;
		
		byte jump = game.gridTable[ kind ][ 3 ];
		
		damage = game.gridTable[ kind ][ 1 ];
		//calcular o limite em pixel isometrico
		boundX = (short)(isoX(x,y) + (jump*15 * GameMap.DIRECTIONS[(state[ 9 ] + 1) % 4][0]));
		boundY = (short)(isoY(x,y) - (jump*15 * GameMap.DIRECTIONS[(state[ 9 ] + 1) % 4][1]));
		game.host.playTrack( game.gridTable[kind][6], true );
		skipNextMove = true;
	}

	/** Remove o projetil */
	public void remove() 
	{
		game.activeEntities.removeElement(this);
	}

	/** Retrocede o projetil de sua posição atual */
	public void retreatFrom(Actor who)
	{
		// The offset is taken back 5 times. For direction 0 this moves x by +10 and y by +5, then
		// switches to the impact state facing the same way.
		final int[][] RETREAT = {{-2,-1},{-2,1},{2,1},{2,-1}};
		final int retreat = 5;
		position[0] -= retreat * RETREAT[state[9]][0];
		position[1] -= retreat * RETREAT[state[9]][1];
		setAction(state[9], STATE_IDLE);
	}

	/**
	 * Projectiles never report a collision when other actors test against them.
	 */
	boolean collidesWith( int otherX, int otherY, Actor other )
	{
		return false;
	}
	
	public boolean moveAndHit() 
	{
		// With jump 6, retries is 6/4+1 = 2, so the loop makes 3 passes: one test in place, then
		// two 6-pixel steps. Kind 2 uses jump 0, so it makes 2 passes and never advances.
		int jump = 6;
		if( kind == 2 ) jump = 0;
		int retries = 1;
		if( jump > 4 ) retries = (jump/4) + 1;
		short[] prior = null;
		for( int i = 0; i < retries+1; i++ )
		{
			if( i == 0 )
				prior = new short[] {position[0], position[1]};
			else
				prior = game.stepFrom( position[0], position[1], jump, state[9] );
			short newX = prior[0];
			short newY = prior[1];
			
			//mudar o limite horizontal e vertical dependendo da direcao
			if( state[9] % 2 == 1 )
			{
				// For odd directions the half sizes are swapped, because other actors read
				// halfWidth and halfHeight in their collidesWith.
				halfWidth = ((packedInfo >> 24) & 0xff);
				halfHeight = ((packedInfo >> 16) & 0xff);
			}
			else
			{
				halfWidth = ((packedInfo >> 16) & 0xff);
				halfHeight = ((packedInfo >> 24) & 0xff);
			}
			
			Actor hit = game.findSprite( newX,newY, (packedInfo>>16) & 0xff,(packedInfo>>24) & 0xff, this, true );
			//objetos sem animacao nao sao atingidos
			if( hit != null && hit != this && hit.frames == null ) hit = null;
			//o alvo nunca e atingido; fora do jogador e das estruturas, so quem mira o jogador atinge algo
			if(  (hit != null && target != game.player && hit != game.player && hit.type != TYPE_STRUCTURE)
					|| hit == target ) hit = null;
			//houve um choque?
			if( hit != null ) 
			{
				// Kinds 2 and 6 hit without recoiling. Against infantry they deal 100*kind, so
				// 200 for kind 2 and 600 for kind 6.
				if( kind == 2 || kind == 6 ) 
				{
					if( hit.type == TYPE_INFANTRY )
						hit.takeDamage(100 * kind);
					else
						hit.takeDamage(damage);
				}
				else //projetil recua um pouco e causa o dano
				{
					retreatFrom(hit);
					hit.takeDamage(damage);
				}
				// Only kind 6 disappears on a hit. The break ends the remaining steps of this
				// tick.
				if( kind == 6 )
					remove();
				break;
			}
			
			position[0] = newX;
			position[1] = newY;
			short[] cell = game.pixelToTile( position[0], position[1], null, true );
			state[0] = (byte)cell[0];
			state[1] = (byte)cell[1];
			//chegou ao limite?
			short isoX = (short)(isoX( newX, newY ));
			short isoY = (short)(isoY( newX, newY ));
			// The projectile stops once the one-unit box at its iso point meets the bound point.
			// Kind 5 never stops here and keeps flying.
			boolean collided = GameCanvas.pointInRect( new short[] {isoX,isoY, (short)(isoX+1),(short)(isoY+1)}, boundX,boundY );
			if( collided && kind != 5 )
			{
				setAction(state[ 9 ], STATE_IDLE);
			}
			game.dirtyFlags |= 2;
		}
		if( pendingAction != 0 ) attackAction( pendingAction );
		return false;
	}
	
	public boolean tickAi( int opc, int frame ) {
		boolean frameDone = false, frameStepped = false;
		game.dirtyFlags |= 2;
		
		//atualiza o quadro padrao
		if ((state[7] >= 0) && frames != null) {
			int delay = packedInfo & 0xf;

			// When delay is 2 or more, the frame advances only on ticks where vars[0] is a
			// multiple of delay. For example, delay 3 advances once every 3 ticks.
			if (!(delay >= 2 && game.vars[0] % delay != 0)) {
				frameStepped = true;
				int frameCount = frames[state[7]].length;
				if (state[6] + 1 < frameCount) {
					state[6]++;
				} else {//animacao acabou
					state[6] = 0;
					frameDone = true;
				}
			}
		}
		switch( pendingAction )
		{
			case 0:
				switch( state[ 10 ] )
				{
					case STATE_NONE: //movendo como projetil

				if( kind == 10 )//cai sobre o jogador
				{
					// Kind 10 falls 30 pixels per tick and is clamped to the player's y before the
					// single hit.
					position[1] += 30;
					if( position[1] >= game.player.position[1] )
					{
						position[1] = game.player.position[1];
						setAction(STATE_NONE, STATE_IDLE);
						game.player.takeDamage( damage );
					}
				}
				else
				{
					if( kind == 2  && frameDone)
						remove();
					if(skipNextMove) //primeira vez, nao move, move na proxima...
						skipNextMove = false;
					else
						moveAndHit();
				}
						
					break;
					
					case STATE_IDLE: //impacto
					if( kind == 10 )
					{
						game.shake();
					}
					// The splash happens once, on the tick that impact frame 1 begins, for kinds below 8
					// that aim at the player. The 8/8 half sizes make each candidate test against a
					// 16x16 box around the impact.
					if( state[ 6 ] == 1 && frameStepped && kind < 8 )
					{ 
						if( target == game.player )
						{
							halfWidth = 8;
							halfHeight = 8;
							for( int i = 0; i < game.activeEntities.size(); i++ )
							{
								Actor c = (Actor)game.activeEntities.elementAt(i);
								if( c.onScreen && c != this )//atinge quem estiver perto do impacto
								{
									boolean collided = c.collidesWith( position[0],position[1], this );
									if( collided && c != null && c != this )
										c.takeDamage( 1 );
								}
							}
						}
					}
					if( frameDone ) 
						remove();
					break;
				}
			break;
		}
		
		return false;
	}

	/** Seta direção e estado do projetil */
	void setAction( int dir, int state ) 
	{
		// A direction above 3 is replaced by a random one from 0 to 3.
		if( dir > 3 ) dir = game.randomInt( 4 );
		
		this.state[ 9 ] = (byte)dir;
		this.state[ 10 ] = (byte)state;
		//inicia no primeiro frame
		this.state[ 6 ] = 0;

		// Kinds 2, 6 and 9 keep their direction animation on impact. All other kinds switch to
		// animation 4.
		if( state == STATE_IDLE && kind != 2 && kind != 6 && kind != 9 ) //impacto
			this.state[ 7 ] = 4; //animação de efeito
		else
		{
			this.state[ 7 ] = this.state[ 9 ];
		}
	}	
	
}
