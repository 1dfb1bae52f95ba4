package com.dallevel.template;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class containing static methods to assist with finding placeholders
 * in template images
 */
public class PlaceholderFinder
{
    /**
     * Grid spacing in pixels for probing the template. Only pixels at multiples of 125 are probed,
     * so a transparent area that contains none of them is never found.
     */
    private static int stepSize = 125;

    /**
     * Method to find the placeholders on a template image
     * @param templateImage Template image
     * @return List with PhotoPlaceholder objects
     */
    public static List<PhotoPlaceholder> findPlaceholders(Bitmap templateImage)
    {
        List<PhotoPlaceholder> placeholders = new ArrayList<PhotoPlaceholder>();

        int xWidth = templateImage.getWidth();
        // Example: width 1000 gives xStep 8, probing x = 0, 125, ..., 875. An image narrower than
        // 125 px gives 0 and is not probed at all.
        int xStep = xWidth/stepSize;

        int yHeight = templateImage.getHeight();
        int yStep = yHeight/stepSize;

        // x is the outer loop, so probing runs column by column, top to bottom within each column.
        // This order fixes the photo indices set below.
        for(int x = 0;x < xStep;x++)
        {
            for(int y = 0;y < yStep;y++)
            {
                int pixel = templateImage.getPixel(x*stepSize, y*stepSize);

                // Any alpha below 255 counts as part of a hole, including partly transparent
                // pixels.
                if(Color.alpha(pixel) < 255)
                {
                    // Skips tracing from probes that fall inside a placeholder already found, so
                    // each hole is normally traced once.
                    if(!withinBounds(x*stepSize, y*stepSize, placeholders))
                    {
                        PhotoPlaceholder p = findRotatedRectangle(x*stepSize, y*stepSize, templateImage);

                        // Rejects traces of 10 px or less in either dimension.
                        if(p != null && p.getWidth() > 10 && p.getHeight() > 10)
                        {
                            boolean isSame = false;

                            for(PhotoPlaceholder pp : placeholders)
                            {
                                // A trace whose diff from a found placeholder is 20 or less is
                                // treated as the same hole found again.
                                if(pp.diff(p) <= 20)
                                {
                                    isSame = true;
                                }
                            }

                            if(!isSame)
                            {
                                Point center = new Point(p.getLeft() + p.getWidth()/2, p.getTop() + p.getHeight()/2);

                                // Also rejects a trace whose center lies inside a found
                                // placeholder.
                                if(!withinBounds(center.x, center.y, placeholders))
                                {
                                    placeholders.add(p);
                                }
                            }
                        }

                    }
                }
            }
        }

        for(int i = 0;i < placeholders.size();i++)
        {
            // Indices follow discovery order, from 0 to size-1.
            placeholders.get(i).setPhotoIndex(i);
        }

        return placeholders;
    }

    /**
     * Method to check if a point is within any of the already-detected placeholders
     * @param x X coord of point
     * @param y Y coord of point
     * @param placeholders List of placeholders
     * @return TRUE point is in placeholder
     */
    public static boolean withinBounds(int x, int y, List<PhotoPlaceholder> placeholders)
    {
        for(PhotoPlaceholder p : placeholders)
        {
            // Rotated placeholder: the point is rotated about the placeholder's top-left corner by
            // its rotation, then tested against the unrotated box.
            if(p.getRotation() != 0)
            {
                //check if inside un-rotated rect
                Point rotatedPoint = rotatePoint(p.getLeft(), p.getTop(), p.getRotation(), new Point(x, y));
                // With this 10 px shift and the 20 px allowance below, the rotated point passes
                // for y from top+10 to top+height+30, and likewise for x.
                rotatedPoint.x -= 10;
                rotatedPoint.y -= 10;

                boolean insideUnrotatedRect = (rotatedPoint.y >= p.getTop() && rotatedPoint.y <= p.getTop() + p.getHeight() + 20) &&
                        (rotatedPoint.x >= p.getLeft() && rotatedPoint.x <= p.getLeft() + p.getWidth() + 20);

                if(insideUnrotatedRect)
                    return true;
            }
            else
            {
                // Unrotated placeholder: the exact box is used, edges included, with no margin.
                boolean insideRect = (y >= p.getTop() && y <= p.getTop() + p.getHeight()) &&
                        (x >= p.getLeft() && x <= p.getLeft() + p.getWidth());

                if(insideRect)
                    return true;
            }
        }

        return false;
    }

    /**
     * Method to rotate a point about a specified point
     * @param aboutX X coord of center
     * @param aboutY Y coord of center
     * @param rotation Degrees to rotate
     * @param point Point to rotate
     * @return The rotated point
     */
    private static Point rotatePoint(double aboutX, double aboutY, double rotation, Point point)
    {
        // Maps negative angles into 0..360. Sin and cos give the same values either way.
        if(rotation < 0)
            rotation = 360+rotation;

        double rotAngle = Math.toRadians(rotation);
        double sinRotAngle =  Math.sin(rotAngle);
        double cosRotAngle = Math.cos(rotAngle);

        // Modifies and returns the Point passed in. The compound assignment truncates the double
        // result back to int.
        point.x -= aboutX;
        point.y -= aboutY;

        //both new coordinates are computed from the translated point
        double translatedX = point.x;
        double translatedY = point.y;

        // Rotation by the given degrees in image coordinates, where y points down. Example:
        // rotation 90 turns the offset (10, 0) into (0, -10). The casts truncate toward zero.
        point.x = (int) (translatedX * cosRotAngle + translatedY * sinRotAngle + aboutX);
        point.y = (int) (translatedX * (-1 * sinRotAngle) + translatedY * cosRotAngle + aboutY);

        return point;
    }

    /**
     * Method to find the placeholder of a possibly un-axis-aligned rectangle starting at (x, y)
     * @param x X coord of pixel the rectangle is under
     * @param y Y coord of pixel the rectangle is under
     * @param image Template image
     * @return PhotoPlaceholder describing the rectangle
     */
    private static PhotoPlaceholder findRotatedRectangle(int x, int y, Bitmap image)
    {
        //find corner points
        List<Point> corners = findCorners(x, y, image, true);

        if(corners == null)
            return null;

        int left, top, width, height;
        double rotation;

        boolean isRect = isRectangle(corners, image);

        if(isRect)
        {
            // Axis-aligned case: top comes from the top point and left from the left point. Width
            // is right.x - left.x and height is bottom.y - top.y.
            top = corners.get(0).y;
            left = corners.get(3).x;
            width = corners.get(1).x - corners.get(3).x;
            height = corners.get(2).y - corners.get(0).y;
            rotation = 0;
        }
        else
        {
            // xLen is the top-to-right edge and yLen is the top-to-left edge.
            int xLen = findLength(corners.get(0), corners.get(1));
            int yLen = findLength(corners.get(0), corners.get(3));

            // The longer edge always becomes the width, so width >= height in both branches.
            if(xLen < yLen)
            {
                // Adding 10 px to each size and taking 5 px from top and left gives a 5 px margin
                // on every side. Example: edges 200 and 100 with the left corner at (50, 80) give
                // a 210 x 110 box at left 45, top 75.
                width = findLength(corners.get(0), corners.get(3))+10;
                height = findLength(corners.get(1), corners.get(0))+10;
                top = corners.get(3).y-5;
                left = corners.get(3).x-5;
                // getAngle negates atan2, so negating again gives the edge's atan2 angle in image
                // coordinates. An edge from (0,0) to (100,10) gives about 5.7 degrees.
                rotation = -1*getAngle(corners.get(3), corners.get(0));
            }
            else
            {
                // Here the top corner is the origin, and the top-to-right edge sets the angle.
                width = findLength(corners.get(0), corners.get(1))+10;
                height = findLength(corners.get(3), corners.get(0))+10;
                top = corners.get(0).y-5;
                left = corners.get(0).x-5;
                rotation = -1*getAngle(corners.get(0), corners.get(1));
            }
        }

        PhotoPlaceholder p = new PhotoPlaceholder();
        p.setLeft(left);
        p.setWidth(width);
        p.setTop(top);
        p.setHeight(height);
        p.setRotation(rotation);

        return p;
    }

    /**
     * Method to find whether or not a list of points forms a rectangle
     * @param corners List of points
     * @param image template image
     * @return TRUE if points form rectangle
     */
    private static boolean isRectangle(List<Point> corners, Bitmap image)
    {
        int topY = corners.get(0).y;
        int bottomY = corners.get(2).y;

        int step = (bottomY - topY)/4;
        if(isTransparent(topY + step, bottomY, image) &&
                isTransparent(topY + 3*step, bottomY, image))
        {
            return true;
        }

        //if corner points on same vertical or horiz axis, it's probably a rectangle
        if(corners.get(0).x == corners.get(2).x ||
                corners.get(1).y == corners.get(3).y)
        {
            return true;
        }

        if(corners.get(3).y == corners.get(1).y &&
                corners.get(0).x == corners.get(2).x)
        {
            return true;
        }

        return false;
    }

    /**
     * Method to find the distance between two points
     * @param pt1 Point 1
     * @param pt2 Point 2
     * @return Distance between them
     */
    private static int findLength(Point pt1, Point pt2)
    {
        int deltaX = Math.abs(pt2.x - pt1.x);
        int deltaY = Math.abs(pt2.y - pt1.y);

        // Euclidean distance truncated to int, so (0,0) to (3,4) gives 5. The squares overflow int
        // once a delta passes 46340.
        return  (int) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
    }

    /**
     * Method to get the coordinates of the corner points of a rectangle
     * @param x X coord of the pixel the rectangle is under
     * @param y Y coord of the pixel the rectangle is under
     * @param image Template image
     * @param tryAgain Currently unused
     * @return The corner points of the rectangle (top, right, bottom, left)
     */
    private static List<Point> findCorners(int x, int y, Bitmap image, boolean tryAgain)
    {
        //go in +y, -y, +x, -x to find first pixel definitely in square
        Point topY = findPoint(x, y, 0, -1, image);
        Point bottomY = findPoint(x, y, 0, 1, image);

        Point leftX = findPoint(x, y, -1, 0, image);
        Point rightX = findPoint(x, y, 1, 0, image);

        // The first cross from the probe point may be off-center. Probing again from its midpoint
        // starts the refine loops nearer the middle of the hole.
        int midX = (leftX.x + rightX.x) / 2;
        int midY = (topY.y + bottomY.y) / 2;

        //follow border of image to refine
        topY = findPoint(midX, midY, 0, -1, image);
        bottomY = findPoint(midX, midY, 0, 1, image);
        leftX = findPoint(midX, midY, -1, 0, image);
        rightX = findPoint(midX, midY, 1, 0, image);

        Point topBest = topY,
                topPtRef = null;
        // Loops until the refine step returns the very same object; refineTop returns its argument
        // when it finds no higher point. This relies on reference identity, so each refine method
        // must keep returning p itself when there is no improvement.
        while(topBest != topPtRef)
        {
            topPtRef = topBest;
            topBest = refineTop(topBest, image);
        }

        Point bottomBest = bottomY,
                bottomPtRef = null;
        while(bottomBest != bottomPtRef)
        {
            bottomPtRef = bottomBest;
            bottomBest = refineBottom(bottomBest, image);
        }

        Point leftBest = leftX,
                leftPtRef = null;
        while(leftBest != leftPtRef)
        {
            leftPtRef = leftBest;
            leftBest = refineLeft(leftBest, image);
        }

        Point rightBest = rightX,
                rightPtRef = null;
        while(rightBest != rightPtRef)
        {
            rightPtRef = rightBest;
            rightBest = refineRight(rightBest, image);
        }

        List<Point> cornerPoints = new ArrayList<Point>();

        // Order matters: findRotatedRectangle reads indices 0 to 3 as top, right, bottom, left.
        cornerPoints.add(topBest);
        cornerPoints.add(rightBest);
        cornerPoints.add(bottomBest);
        cornerPoints.add(leftBest);

        return cornerPoints;
    }

    /**
     * Method to refine the top-most point of the rectangle
     * @param p Starting point
     * @param image The template image
     * @return An improved point
     */
    private static Point refineTop(Point p, Bitmap image)
    {
        // Mutates p. It first slides down off any opaque pixel so the row scan starts inside the
        // hole, and stops at the image height.
        while(!isTransparent(p.x, p.y, image) && p.y < image.getHeight())
        {
            p.y+=1;
        }

        //get right and left points
        Point leftPt = findPoint(p.x, p.y, -1, 0, image);
        Point rightPt = findPoint(p.x, p.y, 1, 0, image);

        int increment = 1;
        Point candidate = p;
        // Scans every column between the row's left and right edges and keeps the highest
        // reachable transparent pixel. The strict < keeps the earliest one on ties.
        for(int x = leftPt.x;x <= rightPt.x;x += increment)
        {
            //for each x, get top point, see if it is better than candidate
            Point topPt = findPoint(x, p.y, 0, -1, image);

            if(topPt.y < candidate.y)
                candidate = topPt;
        }

        return candidate;
    }

    /**
     * Method to refine the bottom-most point of the rectangle
     * @param p Starting point
     * @param image The template image
     * @return An improved point
     */
    private static Point refineBottom(Point p, Bitmap image)
    {
        // Mirror of refineTop: slides up first, then keeps the lowest pixel.
        while(!isTransparent(p.x, p.y, image) && p.y > 0)
            p.y-=1;

        //get right and left points
        Point leftPt = findPoint(p.x, p.y, -1, 0, image);
        Point rightPt = findPoint(p.x, p.y, 1, 0, image);

        int increment = 1;
        Point candidate = p;
        for(int x = leftPt.x;x <= rightPt.x;x += increment)
        {
            //for each x, get bottom point, see if it is better than candidate
            Point bottomPt = findPoint(x, p.y, 0, 1, image);

            if(bottomPt.y > candidate.y)
                candidate = bottomPt;
        }

        return candidate;
    }

    /**
     * Method to refine the left-most point of the rectangle
     * @param p Starting point
     * @param image The template image
     * @return An improved point
     */
    private static Point refineLeft(Point p, Bitmap image)
    {
        // Mirror for the left side: slides right first, then scans each row between top and bottom
        // for the leftmost pixel.
        while(!isTransparent(p.x, p.y, image) && p.x < image.getWidth())
            p.x+=1;

        //get top and bottom points
        Point topPt = findPoint(p.x, p.y, 0, -1, image);
        Point bottomPt = findPoint(p.x, p.y, 0, 1, image);

        int increment = 1;
        Point candidate = p;
        for(int y = topPt.y;y <= bottomPt.y;y += increment)
        {
            //for each y, get left point, see if it is better than candidate
            Point leftPt = findPoint(p.x, y, -1, 0, image);

            if(leftPt.x < candidate.x)
                candidate = leftPt;
        }

        return candidate;
    }

    /**
     * Method to refine the right-most point of the rectangle
     * @param p Starting point
     * @param image The template image
     * @return An improved point
     */
    private static Point refineRight(Point p, Bitmap image)
    {
        // Slides left first, then keeps the rightmost pixel.
        while(!isTransparent(p.x, p.y, image) && p.x > 0)
            p.x-=1;

        //get top and bottom points
        Point topPt = findPoint(p.x, p.y, 0, -1, image);
        Point bottomPt = findPoint(p.x, p.y, 0, 1, image);

        int increment = 1;
        Point candidate = p;
        for(int y = topPt.y;y <= bottomPt.y;y += increment)
        {
            //for each y, get right point, see if it is better than candidate
            Point rightPt = findPoint(p.x, y, 1, 0, image);

            if(rightPt.x > candidate.x)
                candidate = rightPt;
        }

        return candidate;
    }

    /**
     * Method to start at (x, y) and step by (stepX, stepY) while the pixels are transparent
     * @param x X coord of pixel to start at
     * @param y Y coord of pixel to start at
     * @param stepX The number of pixels to move horizontally per step
     * @param stepY The number of pixels to move vertically per step
     * @param image The template image
     * @return The last transparent point reached
     */
    private static Point findPoint(int x, int y, int stepX, int stepY, Bitmap image)
    {
        // Ends because isTransparent is false outside the image, provided stepX or stepY is
        // nonzero. With both zero on a transparent pixel it never returns.
        while(isTransparent(x, y, image))
        {
            x+=stepX;
            y+=stepY;
        }

        // Steps back one to the last transparent pixel. If the start is opaque, the result is one
        // step behind the start and is not checked.
        return new Point(x-stepX, y-stepY);
    }

    /**
     * Method to refine a point by repeatedly taking the midpoint between two edges of the rectangle
     * @param p The point to refine
     * @param stepX1 Horizontal step towards the first edge
     * @param stepY1 Vertical step towards the first edge
     * @param stepX2 Horizontal step towards the second edge
     * @param stepY2 Vertical step towards the second edge
     * @param stepX3 Horizontal offset of the start point, in units of 125 pixels
     * @param stepY3 Vertical offset of the start point, in units of 125 pixels
     * @param image The template image
     * @return An improved point
     */
    private static Point refinePoint(Point p, int stepX1, int stepY1, int stepX2, int stepY2, int stepX3, int stepY3, Bitmap image)
    {
        Point ptFound = null;

        Set<Point> pastPts = new HashSet<Point>();
        pastPts.add(p);

        Point x1, x2;
        int mul = 125;

        x1 = findPoint(p.x + stepX3*mul, p.y + stepY3*mul, stepX1, stepY1, image);
        x2 = findPoint(p.x + stepX3*mul, p.y + stepY3*mul, stepX2, stepY2, image);
        ptFound = new Point((x1.x+x2.x)/2, (x1.y+x2.y)/2);

        while(!pastPts.contains(ptFound))
        {
            pastPts.add(ptFound);

            x1 = findPoint(ptFound.x, ptFound.y, stepX1, stepY1, image);
            x2 = findPoint(ptFound.x, ptFound.y, stepX2, stepY2, image);

            ptFound = new Point((x1.x+x2.x)/2, (x1.y+x2.y)/2);
        }

        return ptFound;
    }

    /**
     * Method to take corner of placeholder and find all points along its edges
     * @param x The X coord of the corner
     * @param y The Y coord of the corner
     * @param image The template image
     * @return All points on the edge of the rectangle
     */
    private static Set<Point> findBoundaryPoints(int x, int y, Bitmap image)
    {
        Set<Point> points = new HashSet<Point>();

        int xDirection;
        int yDirection;

        //go clockwise
        for (int i = 0; i < 4; i++)
        {
            if(isTransparent(x, y-3, image))
            {
                yDirection = -1;
            }
            else
            {
                yDirection = 1;
            }

            //go that way until not transparent
            while(isTransparent(x, y, image))
            {
                y+=yDirection;
            }

            //step back to the last transparent pixel and add it
            y -= yDirection;
            addIfDifferent(points,  new Point(x, y));

            //go sideways until not transparent
            if(isTransparent(x-3, y, image))
            {
                xDirection = -1;
            }
            else
            {
                xDirection = 1;
            }

            while(isTransparent(x, y, image))
            {
                x+=xDirection;
            }

            x -= xDirection;
            addIfDifferent(points,  new Point(x, y));
        }

        return points;
    }

    /**
     * Method to convert a line of two points into slope-intercept
     * @param p1 Point 1
     * @param p2 Point 2
     * @return Array of slope and intercept (slope, intercept)
     */
    private static double[] toSlopeIntercept(Point p1, Point p2)
    {
        double slope = (double) (p2.y - p1.y) / (double) (p2.x - p1.x);
        double intercept = p1.y - slope * p1.x;
        return new double[]{slope, intercept};
    }

    /**
     * Method to find the intersection point of two non-parallel lines given in
     * slope-intercept form
     * @param a1 Slope of line 1
     * @param b1 Intercept of line 1
     * @param a2 Slope of line 2
     * @param b2 Intercept of line 2
     * @return The intersection point
     */
    private static Point findIntersection(double a1, double b1, double a2, double b2)
    {
        double a = a1 - a2;
        double b = b2 - b1;
        double c = a1*b2 - a2*b1;

        int x = (int) (b/a);
        int y = (int) (c/a);

        return new Point(x,y);
    }

    /**
     * Method to add a point to a set unless there is already another point within 3 px
     * @param points Set to test
     * @param p Point to add
     */
    private static void addIfDifferent (Set<Point> points, Point p)
    {
        boolean differentEnough = true;
        for(Point refPt : points)
        {
            int xLen = Math.abs(p.x - refPt.x);
            int yLen = Math.abs(p.y - refPt.y);
            int len = (int) Math.sqrt(xLen*xLen + yLen*yLen);

            if(len <= 3)
            {
                differentEnough = false;
                break;
            }
        }

        if(differentEnough)
        {
            points.add(p);
        }
    }

    /**
     * Method to check if given pixel is transparent
     * @param x X coord
     * @param y Y coord
     * @param image Template image
     * @return TRUE if pixel is transparent, FALSE if opaque or out of bounds
     */
    private static boolean isTransparent(int x, int y, Bitmap image)
    {
        //must be within bounds and not fully opaque
        if(x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() &&
                Color.alpha(image.getPixel(x, y)) < 255)
            return true;

        System.out.println("Not Transparent: " + x + ", " + y);
        // Out-of-bounds coordinates give false, and this is what bounds every walk in this class.
        return false;
    }

    /**
     * Method to get the angle between two points in degrees
     * @param pt1 Origin point
     * @param pt2 Point to rotate
     * @return Degrees clockwise to rotate
     */
    public static double getAngle(Point pt1, Point pt2)
    {
        double dx = pt2.x-pt1.x;
        double dy = pt2.y-pt1.y;

        // atan2 gives -180..180. The sign is flipped, so a point above pt1 (smaller y) gives a
        // positive angle; (0,0) to (0,-10) gives 90.
        double angle = Math.toDegrees(Math.atan2(dy, dx));

        return angle*-1;
    }

    /**
     * Method to return a rectangle from a point that fills a
     * rectangular area of a bitmap
     * @param x X coord to start at
     * @param y Y coord to start at
     * @param image Image to use
     * @param use Whether to run again from the center of the found rectangle
     * @return PhotoPlaceholder containing the rectangle
     */
    private static PhotoPlaceholder extractPlaceholder(int x, int y, Bitmap image, boolean use)
    {
        int thresh = 10;

        x+=thresh;
        y+=thresh;

        int left = x;
        int top = y;
        int right = x;
        int bottom = y;

        //go left
        while(left >= 0 && Color.alpha(image.getPixel(left, y)) < 255)
        {
            left--;
        }
        left+=1;

        //go right
        while(right < image.getWidth() && Color.alpha(image.getPixel(right, y)) < 255)
        {
            right++;
        }
        right-=1;

        //go up
        while(top >= 0 && Color.alpha(image.getPixel(x, top)) < 255)
        {
            top--;
        }
        top+=1;

        //go down
        while(bottom < image.getHeight() && Color.alpha(image.getPixel(x, bottom)) < 255)
        {
            bottom++;
        }
        bottom-=1;

        if(use)
        {
            int newX = left+(right-left)/2;
            int newY = top+(bottom-top)/2;

            return extractPlaceholder(newX, newY, image, false);
        }
        else
        {
            PhotoPlaceholder r = new PhotoPlaceholder();
            r.setLeft(left);
            r.setWidth(right-left);
            r.setTop(top);
            r.setHeight(bottom-top);

            return r;
        }
    }
}
