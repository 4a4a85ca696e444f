/*
 * Sorts a prefix of a Move array with quicksort driven by an explicit stack of reusable frames
 * instead of recursion. sort() resets the stack and calls partitionSort(), which loops until the
 * stack is empty. Each frame steps through partitioning (phase 0), pushing its right range (phase
 * 1) and popping itself (phase 2). The sort is not stable, and frames and scratch fields are
 * shared across calls.
 */
package app.engine;

import java.util.Comparator;

public class MoveSorter
{
	private SortFrame frame;
	public int top;
	public SortFrame[] stack;
	public SortFrame[] grownStack;
	private int pivotIndex;
	private Move swapMove;
	private Comparator<? super Move> comparator;
	private int copyIndex;

	public MoveSorter()
	{
		stack = new SortFrame[1];
		for(int i = 0; i < stack.length; i++)
		{
			stack[i] = new SortFrame();
		}
	}

	/**
	 * Keeps the existing frames and appends new ones up to size.
	 */
	private void growStack(int size)
	{
		grownStack = new SortFrame[size];
		copyIndex = 0;
		while(copyIndex < stack.length)
		{
			grownStack[copyIndex] = stack[copyIndex];
			copyIndex++;
		}
		copyIndex = stack.length;
		while(copyIndex < size)
		{
			grownStack[copyIndex] = new SortFrame();
			copyIndex++;
		}
		stack = grownStack;
	}

	private void partitionSort(Move[] array)
	{
		while(top >= 0)
		{
			frame = stack[top];
			if(frame.lo < frame.hi)
			{
				switch(frame.phase)
				{
				default:
					break;

				// The middle element is swapped into lo as pivot; items comparing <= 0 go left, so
				// the pivot at lo stops the right scan. Example: 3, 1, 2 becomes 1, 3, 2 with
				// pivot 1, right falls to 0, and the pivot ends at index 0.
				case 0: // partition
					pivotIndex = (frame.hi+frame.lo)/2;
					swapMove = array[frame.lo];
					array[frame.lo] = array[pivotIndex];
					array[pivotIndex] = swapMove;
					frame.pivot = array[frame.lo];
					frame.left = frame.lo+1;
					frame.right = frame.hi;
					while(frame.left <= frame.right)
					{
						while(frame.left <= frame.hi && comparator.compare(array[frame.left], frame.pivot) <= 0)
						{
							frame.left++;
						}
						while(frame.right >= frame.lo && comparator.compare(array[frame.right], frame.pivot) > 0)
						{
							frame.right--;
						}
						if(frame.left < frame.right)
						{
							swapMove = array[frame.left];
							array[frame.left] = array[frame.right];
							array[frame.right] = swapMove;
						}
					}
					swapMove = array[frame.lo];
					array[frame.lo] = array[frame.right];
					array[frame.right] = swapMove;
					// The left range is pushed first, and this frame resumes at phase 1 once that
					// range is done.
					top++;
					stack[top].phase = 0;
					stack[top].lo = frame.lo;
					stack[top].hi = frame.right-1;
					frame.phase = 1;
					continue;

				case 1: // recurse right
					top++;
					stack[top].phase = 0;
					stack[top].lo = frame.right+1;
					stack[top].hi = frame.hi;
					frame.phase = 2;
					continue;

				case 2: // end recursion
					top --;
					continue;
				}
			}
			else
			{
				// Ranges of one or zero items pop at once; amt 0 gives hi -1 and ends immediately.
				top --;
			}
		}
	}

	/**
	 * Grows the stack to amt frames before starting; partitionSort itself never grows it.
	 */
	public void sort(Move[] moves, int amt, Comparator<? super Move> comp)
	{
		comparator = comp;
		if(stack.length < amt)
		{
			growStack(amt);
		}
		top = 0;
		stack[0].phase = 0;
		stack[0].lo = 0;
		stack[0].hi = amt-1;
		partitionSort(moves);
	}

	private class SortFrame
	{
		private Move pivot;
		private int hi;
		private int lo;
		private int phase;
		private int left;
		private int right;
	}
}
