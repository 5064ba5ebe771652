/**
 * Moves grid units between tiles and links them into pairs. handleEvent takes flag 1 as a move
 * request to the tile in param/extra and flag 2 as an instant placement there. updateActor is
 * called per unit to advance it one step toward destCol/destRow. Position within a tile is a
 * sub-offset from 0 to 16 with the centre at 8, and crossing or reaching the centre triggers
 * per-type arrival hooks. Paired units point at each other through range, which holds the other
 * actor's id, or 0 when unpaired. The static world and alertActive are shared by all instances,
 * and goalCol/goalRow must be set before tryMoveTo or resolveBlocked reads them.
 */
public final class UnitController {
    /**
     * Static so the static releasePair can reach it; constructing another controller swaps the map
     * for every instance.
     */
    private static TileMap world;
    /**
     * Holds the goal of the latest flag 1 event; tryMoveTo and resolveBlocked read it instead of
     * taking parameters.
     */
    private int goalCol;
    private int goalRow;
    /**
     * onArrive sets this for a type 2 unit that stops next to a type 26, and clears it when there
     * is none; the constructor also clears it.
     */
    public static boolean alertActive = false;

    public UnitController(TileMap world) {
        UnitController.world = world;
        alertActive = false;
    }

    public final void handleEvent(Event event) {
        // Only flags 1 and 2 do anything; any other value falls to the default and is ignored.
        switch (event.getFlags()) {
            case 1: {
                this.goalCol = event.param;
                this.goalRow = event.extra;
                Unit unit;
                if ((unit = ActorRegistry.find(event.source)) != null) {
                    // A unit in state 2 ignores move requests completely, including the
                    // blocked-try counting below.
                    if (unit.state == 2) {
                        return;
                    }

                    // On success tryMoveTo has already set the destination, the reservation and
                    // the state, so only partner updates remain here.
                    if (!tryMoveTo(unit)) {
                        // Invalida;
                        if (unit.subCol == 8 && unit.subRow == 8) {
                            // Refusals are only acted on once the unit sits centred on its tile.
                            // An unmoved carrier of type 4 or 5 stops itself and any linked
                            // partner.
                            if ((unit.unitType == 4) || (unit.unitType == 5)) {
                                unit.setState(0);
                                if (unit.range != 0) {
                                    ActorRegistry.find(unit.range).setState(0);
                                }
                            } else {
                                if (unit.unitType == 0) {
                                    if (unit.state != 4) {
                                        // A type 0 counts refusals unless it is in state 4. From
                                        // the 15th onward, every further refusal calls
                                        // resolveBlocked again until a successful move resets the
                                        // count.
                                        unit.blockedTries++;
                                        if (unit.blockedTries >= 15) {
                                            resolveBlocked(unit);
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    } else {
                        // El camino es valido
                        
                        if(unit.unitType==0) {
                            // Any accepted request for a type 0 clears its run of refusals.
                            unit.blockedTries=0;
                            }
                        
                        if (unit.range != 0) {
                            Unit partner = ActorRegistry.find(unit.range);
                            // A type 22 drags its partner to the same destination and sets it
                            // moving in state 1.
                            if (unit.unitType == 22) {
                                partner.destCol = unit.destCol;
                                partner.destRow = unit.destRow;
                                partner.setState(1);
                            } else {
                                if ((unit.unitType == 4) || (unit.unitType == 5)) {
                                    // The partner's reservation is released only when its
                                    // destination actually changes, and the partner copies
                                    // moveStep so both move at the same speed.
                                    if (partner.destCol != unit.destCol || partner.destRow != unit.destRow) {
                                        world.unreserve(partner);
                                        partner.destCol = unit.destCol;
                                        partner.destRow = unit.destRow;
                                    }
                                    if (partner.state != 4) {
                                        partner.setState(4);
                                        partner.moveStep = unit.moveStep;
                                    }
                                } else {
                                    // Between a type 1 and a type 6, 55 or 56, in either role, the
                                    // partner aims at the unit's current tile, not its
                                    // destination. For a unit at (3,5) heading to (4,5), the
                                    // partner targets (3,5) and trails one tile behind.
                                    if ((unit.unitType == 1) && ((partner.unitType == 6) || (partner.unitType == 55) || (partner.unitType == 56))
                                            || ((unit.unitType == 6) || (unit.unitType == 55) || (unit.unitType == 56)) && (partner.unitType == 1)) {
                                        if (partner.destCol != unit.col || partner.destRow != unit.row) {
                                            world.unreserve(partner);
                                            partner.destCol = unit.col;
                                            partner.destRow = unit.row;
                                            // The 6/55/56 side starts moving in state 1, and the
                                            // type 1 side takes state 6.
                                            if ((partner.unitType == 6) || (partner.unitType == 55) || (partner.unitType == 56)) {
                                                partner.setState(1);
                                            } else {
                                                partner.setState(6);
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
                break;
            }

            case 2: {
                Unit unit;
                if ((unit = ActorRegistry.find(event.source)) != null) {
                    // A type 2 event for an unknown source returns without changes.
                    if (unit.state != 2) {
                        world.unreserve(unit);
                        // The unit is moved straight to the event's coordinates and centred, and
                        // any pairing is broken. A unit in state 2 is never moved here.
                        world.place(unit, event.param, event.extra);
                        unit.subCol = 8;
                        unit.subRow = 8;
                        releasePair(unit, 0);
                    }
                } else {
                    return;
                }

            }
            default:
                break;
        }
    }

    public final void updateActor(Unit unit) {
        // moveTowardTarget returns false only when the unit is already on its destination tile,
        // and only then is the unit recentred and its state settled.
        if (!moveTowardTarget(unit)) {
            // Centra el desplazamiento dentro del tile;
            stepOffsets(unit);

            // No state change happens until both offsets have reached the centre, so the unit
            // keeps its moving state during the last sub-tile steps.
            if (unit.subCol != 8 || unit.subRow != 8) {
                return;
            }

            // With no partner the unit simply stops in state 0.
            if (unit.range == 0) {
                unit.setState(0);
                return;
            }
            // A type 6, 55 or 56 is set to 0 first, and the partner checks below can still
            // override that.
            if ((unit.unitType == 6) || (unit.unitType == 55)|| (unit.unitType == 56)) {
                unit.setState(0);
            }

            Unit partner = ActorRegistry.find(unit.range);
            // A unit whose partner is a 6, 55 or 56 goes to state 5. With a carrier partner it
            // goes to 0 unless it is already in state 4.
            if ((partner.unitType == 6) || (partner.unitType == 55) || (partner.unitType == 56)) {
                unit.setState(5);

            } else if ((partner.unitType == 4) || (partner.unitType == 5)) {
                if (unit.state != 4) {
                    unit.setState(0);

                }
            }
        }
    }

    private boolean resolveBlocked(Unit unit) {
        int steps = 0;
        // Bits 1 and 4 together in the flags mark a blocking cell for this check. Only when both
        // are set at the goal tile does the search for a free side run.
        if ((world.flagsAt(goalCol, goalRow) & 5) == 5) {
            int baseX = goalCol;
            int baseY = goalRow;
            // Steps grows outward from the goal one tile per loop, and the near side is tested
            // before the far side at each distance.
            steps = 1;
            // Busca el lado libre mas cercano a lo largo del eje perpendicular;
            if ((unit.facingCode == 0) || (unit.facingCode == 2)) {
                while (true) {
                    if (baseX - steps < 0) {
                        unit.setState(9);
                        break;
                    }
                    if ((world.flagsAt(baseX - steps, baseY) & 5) != 5) {
                        unit.setState(9);
                        break;
                    }
                    if (baseX + steps >= world.width) {
                        unit.setState(8);
                        break;
                    }
                    if ((world.flagsAt(baseX + steps, baseY) & 5) != 5) {
                        unit.setState(8);
                        break;
                    }
                    steps++;
                }
            } else {
                while (true) {
                    if (baseY - steps < 0) {
                        unit.setState(8);
                        break;
                    }
                    if ((world.flagsAt(baseX, baseY - steps) & 5) != 5) {
                        unit.setState(8);
                        break;
                    }
                    if (baseY + steps >= world.height) {
                        unit.setState(9);
                        break;
                    }
                    if ((world.flagsAt(baseX, baseY + steps) & 5) != 5) {
                        unit.setState(9);
                        break;
                    }
                    steps++;
                }
            }
            // The facing code is passed as the message's second argument after the new state is
            // set.
            Messages.send(16777248, unit.facingCode, 0, 0);
            return true;
        }
        return false;
    }

    private void stepOffsets(Unit unit) {
        // When the unit is already on its target tile, this pulls each sub-offset toward the
        // centre value 8 by moveStep. It clamps at 8 so the offset never overshoots, and calls
        // onArrive when an axis lands exactly on 8.
        if (unit.subCol < 8) {
            unit.subCol += unit.moveStep;
            if (unit.subCol > 8) {
                unit.subCol = 8;
            }
            if (unit.subCol == 8) {
                onArrive(unit);
            }
        } else if (unit.subCol > 8) {
            unit.subCol -= unit.moveStep;
            if (unit.subCol < 8) {
                unit.subCol = 8;
            }
            if (unit.subCol == 8) {
                onArrive(unit);
            }
        }
        // Rows are handled independently after columns, so when both axes land on 8 in the same
        // call onArrive runs twice.
        if (unit.subRow < 8) {
            unit.subRow += unit.moveStep;
            if (unit.subRow > 8) {
                unit.subRow = 8;
            }
            if (unit.subRow == 8) {
                onArrive(unit);
            }
        } else if (unit.subRow > 8) {
            unit.subRow -= unit.moveStep;
            if (unit.subRow < 8) {
                unit.subRow = 8;
            }
            if (unit.subRow == 8) {
                onArrive(unit);
            }
        }
    }

    /**
     * This advances the unit one step toward destCol/destRow, one axis at a time, resolving
     * columns before rows. It returns false only when the unit's tile already equals the target
     * tile.
     */
    private boolean moveTowardTarget(Unit unit) {
        if (unit.col < unit.destCol) {
            // Only one axis moves per call, so a diagonal destination is reached by finishing the
            // column offset before the row is touched.
            unit.subCol += unit.moveStep;
            // A sub-offset of 16 spans a full tile. Once it reaches 16 the unit has crossed into
            // the target tile and is re-registered there with the remainder kept. With a step of 3
            // from 15, the offset becomes 18, wraps to 2, and the unit is placed at
            // destCol/destRow.
            if (unit.subCol >= 16) {
                unit.subCol -= 16;
                // This runs before place, so emitMoveEffect reads the unit's col and row as they
                // were before the crossing.
                emitMoveEffect(unit);
                world.place(unit, unit.destCol, unit.destRow);
            } else if ((unit.subCol >= 8) && ((unit.subCol - unit.moveStep) < 8)) {
                onArrive(unit);
            }
            return true;
        }

        if (unit.col > unit.destCol) {
            unit.subCol -= unit.moveStep;
            // Moving left wraps below zero. Offset 1 with step 3 gives -2, which becomes 14 on the
            // new tile.
            if (unit.subCol < 0) {
                unit.subCol += 16;
                emitMoveEffect(unit);
                world.place(unit, unit.destCol, unit.destRow);
            } else if ((unit.subCol <= 8) && ((unit.subCol + unit.moveStep) > 8)) {
                onArrive(unit);
            }
            return true;
        }

        if (unit.row < unit.destRow) {
            unit.subRow += unit.moveStep;
            if (unit.subRow >= 16) {
                unit.subRow -= 16;
                emitMoveEffect(unit);
                world.place(unit, unit.destCol, unit.destRow);
            } else if ((unit.subRow >= 8) && ((unit.subRow - unit.moveStep) < 8)) {
                onArrive(unit);
            }
            return true;
        }

        if (unit.row > unit.destRow) {
            unit.subRow -= unit.moveStep;
            if (unit.subRow < 0) {
                unit.subRow += 16;
                emitMoveEffect(unit);
                world.place(unit, unit.destCol, unit.destRow);
            } else if ((unit.subRow <= 8) && ((unit.subRow + unit.moveStep) > 8)) {
                onArrive(unit);
            }
            return true;
        }

        return false;
    }

    /**
     * This breaks a two-way link. Both sides lose their range link and get moveStep reset from
     * baseMoveStep. The partner is unplaced and set to state 0, and the caller's unit gets
     * newState. When range is 0 there is no partner and nothing changes.
     */
    public static final void releasePair(Unit unit, int newState) {
        if (unit.range == 0) {
            return;
        }
        Unit other = ActorRegistry.find(unit.range);
        // Clearing the partner's range first means a later releasePair called on the partner
        // returns early instead of touching this unit.
        other.range = 0;
        other.moveStep = other.baseMoveStep;
        world.unreserve(other);
        other.setState(0);
        unit.range = 0;
        unit.moveStep = unit.baseMoveStep;
        unit.setState(newState);
    }

    private void emitMoveEffect(Unit unit) {
        // Only types 0, 1, 2 and 6/55/56 send a message; any other type crosses tiles silently.
        // The third argument packs col into the high 16 bits and row into the low bits, so col 3
        // and row 5 give 0x30005.
        switch (unit.unitType) {
            case 0:
                Messages.send(268435584, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 1:
                Messages.send(268435712, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 2:
                Messages.send(268435968, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 6:
            case 55:
            case 56:
                Messages.send(268437504, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            default:
                return;
        }
    }

    private void onArrive(Unit unit) {
        // Types 0, 1 and 2 try to join a carrier before their message is sent, type 35 fires an
        // area effect, and unlisted types do nothing on arrival.
        switch (unit.unitType) {
            case 0:
                attachToCarrier(unit);
                Messages.send(268435457, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 1:
                attachToCarrier(unit);
                Messages.send(268435458, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 2:
                attachToCarrier(unit);
                // blinkTicks is reset only when the alert turns on, not when it turns off.
                if (hasNearbyFlag(unit)) {
                    alertActive = true;
                    StageScreen.blinkTicks = 0;
                } else {
                    alertActive = false;
                }
                Messages.send(268435460, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 6:
            case 55:
            case 56:
                Messages.send(268435472, unit.id, (unit.col << 16) | unit.row, 0);
                return;
            case 35:
                triggerAreaEffect(unit);
                return;
        }
    }

    private void attachToCarrier(Unit unit) {
        Unit other;
        // A unit already linked to a type 4 or 5 keeps that link, and the tile is not scanned.
        if ((other = ActorRegistry.find(unit.range)) != null
                && ((other.unitType == 4)
                || (other.unitType == 5))) {
            return;
        }

        // This walks the chain of occupants on the unit's tile and attaches to the first type 4 or
        // 5 found. The link is two-way: the carrier's range holds the unit's id, and the
        // unit's range holds the carrier's id. The attached unit is then unplaced from the tile.
        int occupantId = world.firstAt(unit.col, unit.row);
        while (occupantId != 0) {
            if (((other = ActorRegistry.find(occupantId)).unitType == 4)
                    || (other.unitType == 5)) {
                // A link to some other actor is broken first, so the old partner is freed and
                // reset before the new pair forms.
                if (unit.range != other.id) {
                    releasePair(unit, 0);
                }

                other.range = unit.id;
                unit.range = occupantId;
                world.unreserve(unit);
                return;
            }
            occupantId = world.nextAt(occupantId);
        }
    }

    private boolean hasNearbyFlag(Unit unit) {
        Unit other;
        int row;
        int col;
        int offset;
        col = unit.col;
        row = unit.row;

        // Scans a plus shape: the row through the unit from col-1 to col+1, then the column from
        // row-1 to row+1. The unit's own tile is scanned in both loops, and the search stops at
        // the first type 26.
        for (offset = -1; offset < 2; offset++) {
            other = ActorRegistry.find(world.firstAt(col + offset, row));
            while (other != null) {
                if (other.unitType == 26) {
                    return true;
                }
                other = ActorRegistry.find(world.nextAt(other.id));
            }
        }

        for (offset = -1; offset < 2; offset++) {
            other = ActorRegistry.find(world.firstAt(col, row + offset));
            while (other != null) {
                if (other.unitType == 26) {
                    return true;
                }
                other = ActorRegistry.find(world.nextAt(other.id));
            }
        }
        return false;
    }

    private void triggerAreaEffect(Unit unit) {
        Unit other;
        // The area is a square of side 2 * radius + 1 centred on the unit, so radius 2 covers 5 by
        // 5, or 25 tiles.
        int minCol = unit.col - unit.radius;
        int minRow = unit.row - unit.radius;
        int maxCol = unit.col + unit.radius;
        int maxRow = unit.row + unit.radius;

        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                other = ActorRegistry.find(world.firstAt(col, row));
                while (other != null) {
                    // Only occupants with flag bit 0x20 set, animation 4, the same speed as the
                    // trigger and type 21, 36 or 29 are switched to animation 5 with sprite
                    // direction 0.
                    if (((other.flags & 0x20) != 0)
                            && other.animation == 4
                            && (other.speed == unit.speed)
                            && ((other.unitType == 21)
                            || (other.unitType == 36)
                            || (other.unitType == 29))) {
                        other.animation = 5;
                        other.currentSprite().setDirection(0);
                    }
                    other = ActorRegistry.find(world.nextAt(other.id));
                }
            }
        }
    }

    private boolean tryMoveTo(Unit unit) {
        int occupantId;
        Unit blocker;
        byte cellFlags;
        // These two refusals happen before any reservation change and send no message.
        if (unit.state == 4) {
            return false;
        } else if (((unit.unitType == 4) || (unit.unitType == 5))
                && (unit.range == 0)) {
            return false;
        }

        // A goal outside the map is rejected, and Messages is notified with the raw
        // coordinates.
        if (!(goalCol >= 0 && goalCol < world.width && this.goalRow >= 0 && this.goalRow < world.height)) {
            Messages.send(536870913, unit.id, goalCol, goalRow);
            return false;
        }
        // A repeated request for the current destination succeeds without changing the reservation
        // or the state.
        if (unit.destCol == goalCol && unit.destRow == this.goalRow) {
            return true;
        }
        // A type 22 with power 2 skips every cell check and reservation.
        if ((unit.unitType == 22) && (unit.power == 2)) {
            unit.destCol = goalCol;
            unit.destRow = this.goalRow;
            unit.setState(1);
            return true;
        } else if (unit.unitType == 31 || unit.unitType == 24 || unit.unitType == 37) {
            if ((unit.blockMask() & world.blockedAt(goalCol, this.goalRow)) == 0) {
                unit.destCol = goalCol;
                unit.destRow = this.goalRow;
                unit.setState(1);
                return true;
            }
            Messages.send(536870913, unit.id, goalCol, this.goalRow);
            return false;
        }
        // The reservation is dropped before the checks. It is restored at the goal on success, or
        // at the old destination on refusal, except when a type 1 links to a 6/55/56 occupant.
        world.unreserve(unit);
        //solido BEG
        cellFlags = world.flagsAt(goalCol, this.goalRow);
        // Movement is allowed when none of the unit's block bits overlap the cell flags. With
        // block bits 2 and flags 5, 2 & 5 = 0, so the move proceeds.
        if ((unit.blockMask() & cellFlags) == 0) {
            unit.destCol = goalCol;
            unit.destRow = this.goalRow;
            world.reserve(goalCol, this.goalRow, unit);
            // For a linked unit, a type 1 pulling a 6/55/56 goes to state 7. A unit tied to a
            // carrier has that link broken and moves on in state 1, and any other link just moves
            // in state 1.
            if (unit.range != 0) {
                Unit partner;
                if (((partner = ActorRegistry.find(unit.range)).unitType == 6
                        || (partner.unitType == 55) || (partner.unitType == 56))
                        && (unit.unitType == 1)) {
                    unit.setState(7);
                } else {
                    if ((partner.unitType == 4) || (partner.unitType == 5)) {
                        releasePair(unit, 1);
                    } else {
                        unit.setState(1);
                    }
                }
            } else {
                unit.setState(1);
            }
            return true;
        }
        //Solido END
        if (unit.subCol == 8 && unit.subRow == 8) {
            occupantId = 0;
            if (unit.unitType == 1) {
                occupantId = world.firstAt(goalCol, this.goalRow);
                for (;occupantId != 0;) {
                    // When a type 1 walks into a tile holding type 6, 55 or 56, it links to that
                    // occupant instead of moving. Any old link is dropped first, and facingCode
                    // records the side it came from. Returning false leaves the unit in place with
                    // state 5.
                    if(((blocker = ActorRegistry.find(occupantId)).unitType == 6) || (blocker.unitType == 55) || (blocker.unitType == 56)) {
                        if (unit.range != 0) {
                            releasePair(unit, 0);
                            unit.subCol = 8;
                            unit.subRow = 8;
                            if (goalCol > unit.col) {
                                unit.facingCode = 1;
                                // Determinar por donde chocar;
                            } else if (goalCol < unit.col) {
                                unit.facingCode = 3;
                            } else if (this.goalRow < unit.row) {
                                unit.facingCode = 0;
                            } else if (this.goalRow > unit.row) {
                                unit.facingCode = 2;
                            }
                        }
                        unit.range = occupantId;
                        blocker.range = unit.id;
                        unit.setState(5);
                        blocker.moveStep = unit.moveStep;
                        return false;
                    }
                    occupantId = world.nextAt(occupantId);
                }
            }
            // A non-carrier may enter a blocked tile if it holds a type 4 or 5 with range 0,
            // meaning an unlinked carrier. Linked carriers and other types are skipped along the
            // chain.
            if ((unit.unitType != 4) && (unit.unitType != 5)) {
                occupantId = world.firstAt(goalCol, this.goalRow);
                while (occupantId != 0) {
                    if ((ActorRegistry.find(occupantId).unitType != 4)
                            && (ActorRegistry.find(occupantId).unitType != 5)
                            || (ActorRegistry.find(occupantId).range != 0)) {
                        occupantId = world.nextAt(occupantId);
                    } else {
                        unit.destCol = goalCol;
                        unit.destRow = this.goalRow;
                        world.reserve(goalCol, this.goalRow, unit);
                        unit.setState(1);
                        return true;
                    }
                }
            }
        }
        // The move is refused: the unit keeps its way to its old destination reserved.
        world.reserve(unit.destCol, unit.destRow, unit);
        // Refusal sends the same message as an out-of-map goal, with the requested coordinates.
        Messages.send(536870913, unit.id, goalCol, this.goalRow);
        return false;
    }
}
